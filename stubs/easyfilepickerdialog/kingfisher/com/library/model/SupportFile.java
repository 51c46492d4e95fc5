// Stand-in for the easyfilepickerdialog library, which no registry serves: a file extension that
// the picker lists, with the icon it shows beside such files.
package easyfilepickerdialog.kingfisher.com.library.model;

public class SupportFile {

    private final String extension;
    private final int iconResource;

    public SupportFile(String extension, int iconResource) {
        this.extension = extension;
        this.iconResource = iconResource;
    }

    public String getExtension() {
        return extension;
    }

    public int getIconResource() {
        return iconResource;
    }
}
