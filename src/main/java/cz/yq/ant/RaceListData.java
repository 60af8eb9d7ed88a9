/*
 * Holds one race entry's ID, name and date as plain strings.
 */
package cz.yq.ant;

public class RaceListData
{
	String ID, Name, Date;
}
