package us.zoom.business.buddy;

/** Extra data of a contact. */
public interface IBuddyExtendInfo {
    /** The contact's phone number at this index in digits (with a leading + if any), or null. */
    String getNormalizedPhoneNumber(int index);
}
