/*
 * Holds six sample ANT event definitions as INI-style text: bracketed section headers, key=value
 * lines, and startlist rows of the form ";number;name". The texts differ mainly in App mode, in
 * whether stations and startlists belong to named classes, and in whether maps or the startlist
 * are given by URL. maSamples gathers all six into one array. It refers to sample_card before that
 * field is declared, qualified by class name. Because sample_card is a constant string expression,
 * the array element holds its text rather than null.
 */
package cz.yq.ant;

/** Sample ANT events. */
final class Samples {

/**
 * Marshal-mode event with two classes, Open (ID O) and Para (ID P). Each class has its own
 * startlist header and two stations named as class ID, slash, station number, such as O/1 and P/2.
 * All four stations use the same settings: Tasks=4, Flags=6, Zero=yes, Limit=120. The start
 * numbers are split between the two classes with no overlap. Numbers 103, 104 and 125 appear in
 * neither class.
 */
public static final String sample =
"[App]\n"+
"Mode=Marshal\n"+
"\n"+
"[Race]\n"+
"Date=2001-1-1\n"+
"Name=Sample ANT Event\n"+
"ID=sample\n"+
"Mode=1\n"+
"\n"+
"[Results]\n"+
"URL=https://ant.example/upload-results.cgi\n"+
"Charset=Windows-1250\n"+
"\n"+
"[Class Open]\n"+
"ID=O\n"+
"\n"+
"[Startlist O]\n"+
";101;Novotná Alena\n"+
";102;Novotný Rudolf\n"+
";108;Novotný Radek\n"+
";109;Kolář Vojtěch\n"+
";110;Pokorná Irena\n"+
";111;Pokorný Zdeněk\n"+
";112;Pokorný Josef\n"+
";113;Pokorný Adam\n"+
";114;Havel Lukáš\n"+
";115;Růžička Stanislav\n"+
";116;Růžičková Klára\n"+
";117;Sýkora Roman\n"+
";118;Bartoš Jaroslav\n"+
";119;Urban Filip\n"+
";120;Urban Matěj\n"+
";121;Urban Jakub\n"+
";122;Hájek Vladimír\n"+
";123;Hájková Simona\n"+
";124;Hájková Veronika\n"+
";126;Bartoš Michal ml.\n"+
";127;Igor Kováč\n"+
";128;Vacek Ludvík\n"+
";129;Šťastná Renata\n"+
";130;Dvořák Ivo\n"+
";132;Kratochvíl Hynek\n"+
"\n"+
"[Class Para]\n"+
"ID=P\n"+
"\n"+
"[Startlist P]\n"+
";105;Veselá Hana\n"+
";106;Krejčí Václav\n"+
";107;Marek Oldřich\n"+
";131;Čermák Emil\n"+
"\n"+
"[Station O/1]\n"+
"Tasks=4\n"+
"Flags=6\n"+
"Zero=yes\n"+
"Limit=120\n"+
"\n"+
"[Station O/2]\n"+
"Tasks=4\n"+
"Flags=6\n"+
"Zero=yes\n"+
"Limit=120\n"+
"\n"+
"[Station P/1]\n"+
"Tasks=4\n"+
"Flags=6\n"+
"Zero=yes\n"+
"Limit=120\n"+
"\n"+
"[Station P/2]\n"+
"Tasks=4\n"+
"Flags=6\n"+
"Zero=yes\n"+
"Limit=120\n";

/**
 * Competitor-mode event with a Maps section whose download URL carries a $event_id token. It has
 * no Station sections. Instead, its single class sets Tasks as a semicolon-separated list of seven
 * counts of 3, plus one Limit of 30. Its startlist header repeats the class name, E-TempO-1,
 * rather than its ID, ET1. The sample event above uses the ID instead. The list covers every start
 * number from 101 to 132 except 125.
 */
public static final String maps_separate =
"[Race]\n"+
"Date=2001-1-1\n"+
"Name=Sample event, separate maps\n"+
"ID=maps_separate\n"+
"Mode=1\n"+
"\n"+
"[App]\n"+
"Mode=Competitor\n"+
"\n"+
"[Maps]\n"+
"URL=https://ant.example/download-maps.cgi?id=$event_id\n"+
"Scale=1:4 000\n"+
"Equidist=2,5 m\n"+
"\n"+
"[Results]\n"+
"URL=https://ant.example/upload-results.cgi\n"+
"Charset=Windows-1250\n"+
"\n"+
"[Class E-TempO-1]\n"+
"ID=ET1\n"+
"Tasks=3;3;3;3;3;3;3\n"+
"Limit=30\n"+
"\n"+
"[Startlist E-TempO-1]\n"+
";101;Novotná Alena\n"+
";102;Novotný Rudolf\n"+
";103;Horáková Ivana\n"+
";104;Benešová Olga\n"+
";105;Veselá Hana\n"+
";106;Krejčí Václav\n"+
";107;Marek Oldřich\n"+
";108;Novotný Radek\n"+
";109;Kolář Vojtěch\n"+
";110;Pokorná Irena\n"+
";111;Pokorný Zdeněk\n"+
";112;Pokorný Josef\n"+
";113;Pokorný Adam\n"+
";114;Havel Lukáš\n"+
";115;Růžička Stanislav\n"+
";116;Růžičková Klára\n"+
";117;Sýkora Roman\n"+
";118;Bartoš Jaroslav\n"+
";119;Urban Filip\n"+
";120;Urban Matěj\n"+
";121;Urban Jakub\n"+
";122;Hájek Vladimír\n"+
";123;Hájková Simona\n"+
";124;Hájková Veronika\n"+
";126;Bartoš Michal ml.\n"+
";127;Igor Kováč\n"+
";128;Vacek Ludvík\n"+
";129;Šťastná Renata\n"+
";130;Dvořák Ivo\n"+
";131;Čermák Emil\n"+
";132;Kratochvíl Hynek\n"+
"\n";

/**
 * Competitor-mode event with no classes, so its two stations are numbered plainly and its
 * startlist header has no suffix. Compared with the Marshal samples, the stations add Warn and On
 * keys and use different task counts and limits. App sets Orient=Landscape. Apart from ID and
 * Name, this is the only line that differs from maps_complete9.
 */
public static final String maps_complete7 =
"[Race]\n"+
"Date=2001-1-1\n"+
"Name=Sample event, complete maps, landscape mode\n"+
"ID=maps_complete7\n"+
"Mode=1\n"+
"\n"+
"[App]\n"+
"Mode=Competitor\n"+
"Orient=Landscape\n"+
"\n"+
"[Maps]\n"+
"URL=https://ant.example/download-maps.cgi?id=$event_id\n"+
"Scale=1:4 000\n"+
"Equidist=2,5 m\n"+
"\n"+
"[Results]\n"+
"URL=https://ant.example/upload-results.cgi\n"+
"Charset=Windows-1250\n"+
"\n"+
"[Station 1]\n"+
"Tasks=3\n"+
"Flags=6\n"+
"Zero=yes\n"+
"Limit=90\n"+
"Warn=20\n"+
"On=1\n"+
"\n"+
"[Station 2]\n"+
"Tasks=2\n"+
"Flags=5\n"+
"Zero=yes\n"+
"Limit=60\n"+
"Warn=10\n"+
"On=1\n"+
"\n"+
"[Startlist]\n"+
";101;Novotná Alena\n"+
";102;Novotný Rudolf\n"+
";103;Horáková Ivana\n"+
";104;Benešová Olga\n"+
";105;Veselá Hana\n"+
";106;Krejčí Václav\n"+
";107;Marek Oldřich\n"+
";108;Novotný Radek\n"+
";109;Kolář Vojtěch\n"+
";110;Pokorná Irena\n"+
";111;Pokorný Zdeněk\n"+
";112;Pokorný Josef\n"+
";113;Pokorný Adam\n"+
";114;Havel Lukáš\n"+
";115;Růžička Stanislav\n"+
";116;Růžičková Klára\n"+
";117;Sýkora Roman\n"+
";118;Bartoš Jaroslav\n"+
";119;Urban Filip\n"+
";120;Urban Matěj\n"+
";121;Urban Jakub\n"+
";122;Hájek Vladimír\n"+
";123;Hájková Simona\n"+
";124;Hájková Veronika\n"+
";126;Bartoš Michal ml.\n"+
";127;Igor Kováč\n"+
";128;Vacek Ludvík\n"+
";129;Šťastná Renata\n"+
";130;Dvořák Ivo\n"+
";131;Čermák Emil\n"+
";132;Kratochvíl Hynek\n"+
"\n";

/**
 * Same sections, stations and startlist as maps_complete7, but with Orient=Portrait in App. Its
 * own ID and Name distinguish it in maSamples.
 */
public static final String maps_complete9 =
"[Race]\n"+
"Date=2001-1-1\n"+
"Name=Sample event, complete maps, portrait mode\n"+
"ID=maps_complete9\n"+
"Mode=1\n"+
"\n"+
"[App]\n"+
"Mode=Competitor\n"+
"Orient=Portrait\n"+
"\n"+
"[Maps]\n"+
"URL=https://ant.example/download-maps.cgi?id=$event_id\n"+
"Scale=1:4 000\n"+
"Equidist=2,5 m\n"+
"\n"+
"[Results]\n"+
"URL=https://ant.example/upload-results.cgi\n"+
"Charset=Windows-1250\n"+
"\n"+
"[Station 1]\n"+
"Tasks=3\n"+
"Flags=6\n"+
"Zero=yes\n"+
"Limit=90\n"+
"Warn=20\n"+
"On=1\n"+
"\n"+
"[Station 2]\n"+
"Tasks=2\n"+
"Flags=5\n"+
"Zero=yes\n"+
"Limit=60\n"+
"Warn=10\n"+
"On=1\n"+
"\n"+
"[Startlist]\n"+
";101;Novotná Alena\n"+
";102;Novotný Rudolf\n"+
";103;Horáková Ivana\n"+
";104;Benešová Olga\n"+
";105;Veselá Hana\n"+
";106;Krejčí Václav\n"+
";107;Marek Oldřich\n"+
";108;Novotný Radek\n"+
";109;Kolář Vojtěch\n"+
";110;Pokorná Irena\n"+
";111;Pokorný Zdeněk\n"+
";112;Pokorný Josef\n"+
";113;Pokorný Adam\n"+
";114;Havel Lukáš\n"+
";115;Růžička Stanislav\n"+
";116;Růžičková Klára\n"+
";117;Sýkora Roman\n"+
";118;Bartoš Jaroslav\n"+
";119;Urban Filip\n"+
";120;Urban Matěj\n"+
";121;Urban Jakub\n"+
";122;Hájek Vladimír\n"+
";123;Hájková Simona\n"+
";124;Hájková Veronika\n"+
";126;Bartoš Michal ml.\n"+
";127;Igor Kováč\n"+
";128;Vacek Ludvík\n"+
";129;Šťastná Renata\n"+
";130;Dvořák Ivo\n"+
";131;Čermák Emil\n"+
";132;Kratochvíl Hynek\n"+
"\n";

/**
 * Marshal-mode event whose Startlist section holds only a URL and no ";number;name" rows. Its
 * Results section is present but empty. Its IniFile section has only lines that begin with a
 * semicolon. The Race Date here is written as six digits, while the other samples use
 * year-month-day with a dash between each part. Its two stations have no class prefix and repeat
 * the Tasks=4, Flags=6, Zero=yes, Limit=120 settings used in the sample event.
 */
public static final String sample_ext_startlist =
"[App]\n"+
"Mode=Marshal\n"+
"\n"+
"[Race]\n"+
"ID=sample_ext_startlist\n"+
"Name=Sample event, extern startlist\n"+
"Date=010101\n"+
"Mode=1\n"+
"\n"+
"[IniFile]\n"+
";URL=https://preoresultat.se/ANT/download.php?c_id=$event_id\n"+
";URL=https://ant.example/download-ini.cgi?id=$event_id\n"+
"\n"+
"[Startlist]\n"+
"URL=https://ant.example/startlist.txt\n"+
"\n"+
"[Results]\n"+
"\n"+
"[Station 1]\n"+
"Tasks=4\n"+
"Flags=6\n"+
"Zero=yes\n"+
"Limit=120\n"+
"\n"+
"[Station 2]\n"+
"Tasks=4\n"+
"Flags=6\n"+
"Zero=yes\n"+
"Limit=120\n"+
"\n";

// All sample events in one list.

public static final String[] maSamples = { sample, sample_ext_startlist, maps_separate, maps_complete7, maps_complete9, Samples.sample_card };

// Sample event for the mobile competitor card.

public static final String sample_card =
"[Race]\n"+
"ID=sample_card\n"+
"Date=2001-1-1\n"+
"Name=Sample, classic course (Pre-O), mobile competitor card\n"+
"Mode=1\n"+
"Times=1\n"+
"Order=Free\n"+
"Corrections=free\n"+
"\n"+
"[App]\n"+
"Mode=Card\n"+
"\n"+
"[Class E]\n"+
"ID=E\n"+
"Times=1\n"+
"\n"+
"[Station E/1]\n"+
"On=1\n"+
"Tasks=3\n"+
"Zero=0\n"+
"Limit=30\n"+
"\n"+
"[Course E/1]\n"+
"On=1\n"+
"Tasks=7\n"+
"Flags=1\n"+
"Zero=1\n"+
"\n"+
"[Course E/2]\n"+
"On=1\n"+
"Tasks=22\n"+
"Flags=5\n"+
"Zero=1\n"+
"\n"+
"[Results]\n"+
"URL=https://ant.example/upload-results.cgi\n"+
"Password=YOUR_PASSWORD\n"+
"Count=0\n"+
"Mode=full\n"+
"\n"+
"[Instr]\n"+
"Single=1\n"+
"Sit=2\n"+
"Card=1\n"+
"Maps=-3\n"+
"Speak=-4\n"+
"Tasks=5\n"+
"Lan=loc\n"+
"\n"+
"[Startlist E]\n"+
";101;Novotná Alena\n"+
";102;Novotný Rudolf\n"+
";103;Horáková Ivana\n"+
";104;Benešová Olga\n"+
";105;Veselá Hana\n"+
";106;Krejčí Václav\n"+
";107;Marek Oldřich\n"+
";108;Novotný Radek\n"+
";109;Kolář Vojtěch\n"+
";110;Pokorná Irena\n"+
";111;Pokorný Zdeněk\n"+
";112;Pokorný Josef\n"+
";113;Pokorný Adam\n"+
";114;Havel Lukáš\n"+
";115;Růžička Stanislav\n"+
";116;Růžičková Klára\n"+
";117;Sýkora Roman\n"+
";118;Bartoš Jaroslav\n"+
";119;Urban Filip\n"+
";120;Urban Matěj\n"+
";121;Urban Jakub\n"+
";122;Hájek Vladimír\n"+
";123;Hájková Simona\n"+
";124;Hájková Veronika\n"+
";126;Bartoš Michal ml.\n"+
";127;Igor Kováč\n"+
";128;Vacek Ludvík\n"+
";129;Šťastná Renata\n"+
";130;Dvořák Ivo\n"+
";131;Čermák Emil\n"+
";132;Kratochvíl Hynek\n"+
"\n";

}
