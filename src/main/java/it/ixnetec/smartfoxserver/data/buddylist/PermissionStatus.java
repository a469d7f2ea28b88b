/*
 * The states of a PermissionRequest, which starts at PENDING.
 */
package it.ixnetec.smartfoxserver.data.buddylist;

/**
 * The status of a buddy {@link PermissionRequest}.
 *
 */
public enum PermissionStatus
{
	PENDING,
	GRANTED,
	REJECTED
}
