package it.ixnetec.smartfoxserver.data.buddylist.persistence;

/**
 * The persister of the advanced security mode: the same store as {@link DefaultBuddyListPersister}.
 *
 */
public class AdvancedBuddyListPersister extends DefaultBuddyListPersister
{
}
