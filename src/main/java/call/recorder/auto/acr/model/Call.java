/*
 * Holds one record's stored fields with a getter and setter for each. The field constructor leaves
 * id and color at zero, and they are filled in afterwards through setId and setColor. Two public
 * flags carry list state alongside the stored fields.
 */
package call.recorder.auto.acr.model;

/**
 * One recorded call as stored by CallDatabaseHelper. createdDay is the day of the call as
 * yyyyMMdd, which groups the list into sections.
 */
public class Call {

    private int id;
    private String phoneNumber;
    private String peopleName;
    private int type;
    private long callAt;
    private String note;
    private boolean favorite;
    private String filePath;
    private long fileDuration;
    private String createdDay;
    private int color;

    /**
     * Public view flags, read and written directly by other classes; CallListFragment reads isNew
     * to decide whether a tap marks the record played.
     */
    public boolean isNew;
    public boolean isSelected;

    /**
     * Leaves every field at its default, to be filled through the setters.
     */
    public Call() {
    }

    /**
     * isFav becomes the favorite field; id and color stay 0 until set.
     */
    public Call(String phoneNumber, String peopleName, int type, long callAt, String note, boolean isFav,
                String filePath, long fileDuration, String createdDay) {
        this.phoneNumber = phoneNumber;
        this.peopleName = peopleName;
        this.type = type;
        this.callAt = callAt;
        this.note = note;
        this.favorite = isFav;
        this.filePath = filePath;
        this.fileDuration = fileDuration;
        this.createdDay = createdDay;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPeopleName() {
        return peopleName;
    }

    public void setPeopleName(String peopleName) {
        this.peopleName = peopleName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getCallAt() {
        return callAt;
    }

    public void setCallAt(long callAt) {
        this.callAt = callAt;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileDuration() {
        return fileDuration;
    }

    public void setFileDuration(long fileDuration) {
        this.fileDuration = fileDuration;
    }

    public String getCreatedDay() {
        return createdDay;
    }

    public void setCreatedDay(String createdDay) {
        this.createdDay = createdDay;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
