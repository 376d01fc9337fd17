package call.recorder.auto.acr.model;

/**
 * A phone contact as read by CallUtils.getContacts. Contacts sort by name, ignoring case.
 */
public class Contact implements Comparable<Contact> {

    public String peopleName;
    public String phoneNumber;
    public String photoUri;
    public int colorCode;
    public boolean isSelected;

    @Override
    public int compareTo(Contact other) {
        return peopleName.compareToIgnoreCase(other.peopleName);
    }
}
