package netapp.servlet;

/** A list of the thread groups of finished requests, destroyed later. */
class GroupList
{
	ServletGroup group;
	GroupList next;
}
