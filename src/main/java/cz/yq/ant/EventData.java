package cz.yq.ant;

//------------------------------------------------------------------------
//  Data about single event = row in table
//------------------------------------------------------------------------

public class EventData
{
  /**
   * Plain holder whose package-private fields stay null until assigned.
   */
  String Date;
  String ID;
  String Name;
}
