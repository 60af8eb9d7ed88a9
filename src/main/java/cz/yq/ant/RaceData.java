/*
 * Builds, for one class or a pair of classes, the tables that place course sections, speed
 * sections and timed stations into one numbered run of tasks, plus reverse maps from device unit
 * IDs to section or task numbers. analyzeRace must run first: it reads sector records from Dator
 * in passes (sections, stations, composing offsets and answers, then device records), and the
 * other accessors only read the fields it fills. Sections take numbers 1..mParts and stations
 * follow at mParts+1..mParts+mTimedStats, and task offsets follow that order. Problems found along
 * the way are appended as text lines to mReport.
 */
package cz.yq.ant;

public class RaceData
/**
 * Indexes 0..mParts are for course control parts (0 index includes course limits!)
 * Indexes (mParts+1)..(mParts+mTimedStats) are for timed statistics
 * 
 */
{
	int mSpeedSects;
	int mCourseParts;
	int mParts;
	int mPartsTasks[];
	int mCPMap[];
	int mSSMap[];
	int mTCMap[];
	int mTimedStats;
	int mTimedTasks;
	int mTimedMap[];
	int mPartsMap[];
	int mCourseLimits[];
	int mPenalty[];
	int mSpeedTasks;
	int mCourseTasks;
	int mLimit[];
	char mAnswers[];
	int mPartsOffsets[];
	int mSIDs[];
	int mFIDs[];
	int mPIDs[];
	int mMaxID;
	boolean mPTimer[];
	boolean mFTimer[];
	boolean mSTimer[];
	int mClassIdx;
	StringBuilder mReport = null;
	// Reverse maps ID -> number
	int mSIDmap[]; // For sector IDs
	int mFIDmap[]; // For paper IDs
	int mPIDmap[]; // For punch IDs

	public RaceData()
	{
	}

	/**
	 * Collect controls and TCs for both classes and calculate maps.
	 */

	public void analyzeRace(ClassData mc, ClassData ec)
	{
		String corans[];
		int pts, tc, tm;
		int mcId, ecId;

		mcId = mc.mIdx;
		// With no second class, ecId equals mcId, so every class filter below accepts only the
		// main class.
		ecId = (ec != null) ? ec.mIdx : mc.mIdx;
		mClassIdx = mcId;
		mReport = new StringBuilder(1000);

		mTimedTasks = 0;
		mSpeedTasks = 0;
		mCourseTasks = 0;
		mTimedStats = 0;
		mSpeedSects = 0;
		mCourseParts = 0;
		mCourseLimits = new int[4];
		mCourseLimits[3] = 0;
		mCourseLimits[2] = 0;
		mCourseLimits[1] = 0;
		mCourseLimits[0] = 0;
		tc = Dator.getInt(414);
		tm = Dator.getInt(1814);
		// pts is the count of section records plus station records and is the highest section
		// number accepted.
		pts = tc + tm;
		// Sized pts+1 so that any accepted section number fits. Arrays also indexed by a station
		// number added after mParts get tm more entries.
		mCPMap = new int[pts + 1];
		mSSMap = new int[pts + 1];
		mTCMap = new int[tm + 1];
		mPartsTasks = new int[pts + tm + 1];
		mPartsOffsets = new int[pts + tm + 1];
		mPartsMap = new int[pts + 1];
		mTimedMap = new int[pts + 1];
		mPenalty = new int[pts + tm + 1];
		mLimit = new int[pts + tm + 1];
		corans = new String[pts + tm + 1];

		// Index 0 is skipped here and keeps its default 0, since number 0 is the section carrying
		// course limits.
		for (int i = 1; i <= pts; ++i)
		{
			mCPMap[i] = mSSMap[i] = mPartsMap[i] = mTimedMap[i] = -1;
			corans[i] = null;
		}

		mParts = 0;

		boolean ansFull = false;
		for (int i = 0; i < tc; ++i)
		{
			// Type 4 sectors are sections; each one matching either class is filed under its own
			// number, and number 0 supplies course limits instead of raising mParts.
			SectorData s = Dator.getSector(4, i);

			if (s == null)
				continue;
			if ((s.Class != mcId) && (s.Class != ecId))
				continue;

			// A number above pts would run past the arrays, so it is reported and dropped.
			if(s.Num > pts)
			{
				mReport.append("Class " + ((s.Class == mcId)?mc.mName:ec.mName) + ", section number " + s.Num + " too high!\n");
				continue;
				}

			corans[s.Num] = getCorrectAnswers(s);

			if (!corans[s.Num].isEmpty())
			{
				// ansFull records whether any section or station had answers at all; when none
				// did, mAnswers ends up null.
				ansFull = true;
			}
			mPartsMap[s.Num] = s.Idx;

			if (s.Num == 0)
				setCourseLimits(s);
			else if (mParts < s.Num)
				mParts = s.Num;
		}

		mTimedStats = 0;

		for (int i = 0; i < tm; ++i)
		{
			SectorData s = Dator.getSector(2, i);

			if (s == null)
				continue;
			if ((s.Class != mcId) && (s.Class != ecId))
				continue;
			if(s.Num > tm)
			{
				mReport.append("Class " + ((s.Class == mcId)?mc.mName:ec.mName) + ", station number " + s.Num + " too high!\n");
				continue;
				}

			// Station answers are stored after the highest section number, so this pass relies on
			// the section pass having set mParts first.
			corans[mParts + s.Num] = getCorrectAnswers(s);

			if (!corans[mParts + s.Num].isEmpty())
			{
				ansFull = true;
			}
			mTimedMap[s.Num] = s.Idx;

			if (mTimedStats < s.Num)
				mTimedStats = s.Num;
		}

		// Compose arrays

		int pt = 0;

		// Walks sections in number order, skipping gaps, and gives each a running task offset;
		// e.g. sections with 3 and 5 tasks get offsets 0 and 3, and pt ends at 8 for the stations
		// to continue from.
		for (int i = 1; i <= mParts; ++i)
		{
			int idx = mPartsMap[i];

			if (idx == -1)
				continue;

			SectorData s = Dator.getSector(4, idx);

			mPartsTasks[i] = s.Tasks;
			mPartsOffsets[i] = pt;
			pt += s.Tasks;

			// A zero penalty marks a course part; any other value makes a speed section with its
			// own limit. The first course part supplies course limits while mCourseLimits[0] is
			// still zero.
			if (s.Penalty == 0)
			{
				mCPMap[++mCourseParts] = i;
				mCourseTasks += s.Tasks;
				if (mCourseLimits[0] == 0)
					setCourseLimits(s);
			}
			else
			{
				mSSMap[++mSpeedSects] = i;
				mSpeedTasks += s.Tasks;

				mLimit[i] = s.mLimits[0];
			}

			mPenalty[i] = s.Penalty;
		}

		for (int i = 1; i <= mTimedStats; ++i)
		{
			int idx = mTimedMap[i];

			// A gap in station numbering is reported but does not stop the loop; that station
			// keeps zero tasks.
			if (idx == -1)
			{
				mReport.append("Class " + mc.mName + ", station number " + i + " missing!\n");
				continue;
			}
			SectorData s = Dator.getSector(2, idx);

			mPartsTasks[mParts + i] = s.Tasks;
			mPartsOffsets[mParts + i] = pt;
			mTCMap[i] = mParts + i;
			pt += s.Tasks;
			mTimedTasks += s.Tasks;
			// Stations without their own penalty get 60 when the race has sections and 30 when it
			// has only stations.
			if (s.Penalty > 0)
				mPenalty[mParts + i] = s.Penalty;
			else
				mPenalty[mParts + i] = (mParts > 0) ? 60 : 30;
			mLimit[mParts + i] = s.mLimits[0];
		}

		// Save answers for whole race

		if (ansFull)
		{
			// mAnswers is 1-based and holds getTasks() characters: course tasks, then speed
			// sections, then stations, with '-' wherever an answer string is shorter than the task
			// count.
			mAnswers = new char[getTasks() + 1];

			int ai = 1;

			// Without a whole-course string in section 0, each course part uses its own string;
			// otherwise section 0's string is read straight through all course tasks, using ai as
			// the position.
			if ((corans[0] == null) || corans[0].isEmpty())
				for (int i = 1; i <= mCourseParts; ++i)
				{
					String a = corans[mCPMap[i]];
					int ll = a.length();
					for (int j = 1; j <= mPartsTasks[mCPMap[i]]; ++j)
						mAnswers[ai++] = (j <= ll) ? Character.toUpperCase(a.charAt(j - 1)) : '-';
				}
			else
			{
				String a = corans[0];

				int ll = a.length();

				for (int i = 1; i <= mCourseParts; ++i)
					for (int j = 1; j <= mPartsTasks[mCPMap[i]]; ++j)
					{
						mAnswers[ai] = (ai <= ll) ? Character.toUpperCase(a.charAt(ai - 1)) : '-';
						++ai;
					}
			}
			for (int i = 1; i <= mSpeedSects; ++i)
			{
				String a = corans[mSSMap[i]];
				int ll = a.length();
				for (int j = 1; j <= mPartsTasks[mSSMap[i]]; ++j)
					mAnswers[ai++] = (j <= ll) ? Character.toUpperCase(a.charAt(j - 1)) : '-';
			}
			for (int i = 1; i <= mTimedStats; ++i)
			{
				String a = corans[mParts + i];
				// A station may have no stored answers; null counts as length 0, so all its tasks
				// get '-'.
				int ll = (a == null) ? 0 : a.length();
				for (int j = 1; j <= mPartsTasks[mParts + i]; ++j)
					mAnswers[ai++] = (j <= ll) ? Character.toUpperCase(a.charAt(j - 1)) : '-';
			}
		}
		else
			mAnswers = null;

		// Allocate and initialize maps

		mSIDs = new int[mParts + 1];
		mFIDs = new int[mParts + 1];
		// Punch arrays are indexed by task number across course and speed tasks; sector and paper
		// arrays by section number.
		mPIDs = new int[mCourseTasks + mSpeedTasks + 1];

		mSTimer = new boolean[mParts + 1];
		mFTimer = new boolean[mParts + 1];
		mPTimer = new boolean[mCourseTasks + mSpeedTasks + 1];

		for (int i = 0; i <= mParts; ++i)
		{
			mSIDs[i] = mFIDs[i] = 0;
			// Timer flags start true, so an entry without a device record keeps true.
			mSTimer[i] = mFTimer[i] = true;
		}

		for (int i = 0; i <= mCourseTasks + mSpeedTasks; ++i)
		{
			mPIDs[i] = 0;
			mPTimer[i] = true;
		}

		// Read data

		mMaxID = 0;

		// Type 5 records give punch units per task, type 6 sector units and type 7 paper units;
		// each pass stores the unit and its On flag and raises mMaxID so the reverse maps can be
		// sized.
		tm = Dator.getInt(1314);
		for (int i = 0; i < tm; ++i)
		{
			SectorData s = Dator.getSector(5, i);
			if (s == null)
				continue;
			if (s.Num == 0)
				continue;
			if ((s.Class != mcId) && (s.Class != ecId))
				continue;
			if (mMaxID < s.Unit)
				mMaxID = s.Unit;
			// Numbers beyond the range skip the forward maps but still count toward mMaxID and
			// still enter the reverse map below.
			if (s.Num <= mCourseTasks + mSpeedTasks)
			{
				mPIDs[s.Num] = s.Unit;
				mPTimer[s.Num] = s.On;
			}
		}

		tm = Dator.getInt(1614);
		for (int i = 0; i < tm; ++i)
		{
			SectorData s = Dator.getSector(6, i);
			if (s == null)
				continue;
			if (s.Num == 0)
				continue;
			if ((s.Class != mcId) && (s.Class != ecId))
				continue;
			if (mMaxID < s.Unit)
				mMaxID = s.Unit;
			if (s.Num <= mParts)
			{
				mSIDs[s.Num] = s.Unit;
				mSTimer[s.Num] = s.On;
			}
		}

		// Read paper ID's if any

		tm = Dator.getInt(714);
		for (int i = 0; i < tm; ++i)
		{
			SectorData s = Dator.getSector(7, i);
			if (s == null)
				continue;
			if (s.Num == 0)
				continue;
			if ((s.Class != mcId) && (s.Class != ecId))
				continue;
			if (mMaxID < s.Unit)
				mMaxID = s.Unit;
			if (s.Num <= mParts)
			{
				mFIDs[s.Num] = s.Unit;
				mFTimer[s.Num] = s.On;
			}
		}

		// Prepare ID maps

		mSIDmap = new int[mMaxID + 1];
		mFIDmap = new int[mMaxID + 1];
		mPIDmap = new int[mMaxID + 1];

		for (int i = 0; i <= mMaxID; ++i)
			mSIDmap[i] = mFIDmap[i] = mPIDmap[i] = -1;

		tm = Dator.getInt(1314);
		for (int i = 0; i < tm; ++i)
		{
			SectorData s = Dator.getSector(5, i);
			if (s == null)
				continue;
			if (s.Num == 0)
				continue;
			if ((s.Class != mcId) && (s.Class != ecId))
				continue;
			mPIDmap[s.Unit] = s.Num;
		}

		tm = Dator.getInt(1614);
		for (int i = 0; i < tm; ++i)
		{
			SectorData s = Dator.getSector(6, i);
			if (s == null)
				continue;
			if (s.Num == 0)
				continue;
			if ((s.Class != mcId) && (s.Class != ecId))
				continue;
			mSIDmap[s.Unit] = s.Num;
		}

		tm = Dator.getInt(714);
		for (int i = 0; i < tm; ++i)
		{
			SectorData s = Dator.getSector(7, i);
			if (s == null)
				continue;
			if (s.Num == 0)
				continue;
			if ((s.Class != mcId) && (s.Class != ecId))
				continue;
			mFIDmap[s.Unit] = s.Num;
		}
	}

	/**
	 * Single-class form; passing null makes both class filters match only this class.
	 */
	public void analyzeRace(int mcNum)
	// Collect controls and TCs for one class and calculate maps.
	{
		ClassData ed = Dator.getClass(mcNum);

		analyzeRace(ed, null);
	}

	public void analyzeRace(int mcNum, int ecNum)
	{
		ClassData mc = Dator.getClass(mcNum);
		ClassData ec = Dator.getClass(ecNum);

		analyzeRace(mc, ec);
	}

	private void setCourseLimits(SectorData s)
	{
		for (int i = 0; i <= 3; ++i)
			mCourseLimits[i] = s.mLimits[i];
	}

	public int getSectors() // All sectors - timed, speed and course - without
							// start!
	{
		return mParts + mTimedStats;
	}

	public int getTasks()
	// All controls - timed, speed, course
	{
		return mCourseTasks + mSpeedTasks + mTimedTasks;
	}

	/**
	 * Returns the section number for kinds 'S' and 'F' or the task number for 'P' registered to a
	 * unit ID, and 0 for an unknown kind, an ID above mMaxID or an unmapped ID.
	 */
	public int findDevice(char kind, int id)
	{
		switch (kind)
		{
		case 'S':
			if ((id <= mMaxID) && (mSIDmap[id] != -1))
				return mSIDmap[id];
			break;
		case 'F':
			if ((id <= mMaxID) && (mFIDmap[id] != -1))
				return mFIDmap[id];
			break;
		case 'P':
			if ((id <= mMaxID) && (mPIDmap[id] != -1))
				return mPIDmap[id];
			break;
		}
		return 0;
	}

	private String getCorrectAnswers(SectorData s)
	// Answers starting with "0" are scrambled and get decoded here
	{
		// Missing or blank answers give an empty string; plain answers lose their spaces.
		String ans = "";

		if (s.mAnswers == null)
			return ans;

		if (s.mAnswers.isEmpty())
			return ans;
		if (!s.mAnswers.startsWith("0"))
			return s.mAnswers.replaceAll(" ", "");

		// The seed starts at the section number and takes in each key character from the end,
		// multiplying by 3 after each; its remainder by the payload length later gives a rotation.
		int c = s.Num;
		int d;
		String key = "";

		key = Dator.getStr(835);
		key = (key.isEmpty()) ? "ant" : key;
		key += Dator.getStr(852);
		int h = key.length();

		while (h-- > 0)
		{
			c = c + key.charAt(h);
			c *= 3;
		}

		String enc = s.mAnswers.substring(1);
		int b = enc.length();
		int e = c % b;
		c = c % 26;
		// Each letter is shifted back by the previous payload letter (the seed for the first) and
		// by b + b/2; the added multiple of 26 leaves the shift unchanged modulo 26.
		for (int i = 0; i < b; ++i)
		{
			d = enc.charAt(i) - 'A';
			ans += (char) ((d - c - b - b / 2 + 52 * 5) % 26 + 'A');
			c = d;
		}
		// A nonzero rotation moves the last e characters to the front; e.g. with b=5 and e=2,
		// "ABCDE" becomes "DEABC".
		if (e > 0)
			ans = ans.substring(b - e) + ans.substring(0, b - e);
		return ans;
	}
}
