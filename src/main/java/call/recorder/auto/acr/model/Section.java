package call.recorder.auto.acr.model;

/**
 * A header of the sectioned call list. firstPosition is the data position of the section's first
 * row, sectionedPosition the header's own position once headers are counted.
 */
public class Section {

    public int firstPosition;
    public int sectionedPosition;
    public String title;

    public Section(int firstPosition, String title) {
        this.firstPosition = firstPosition;
        this.title = title;
    }
}
