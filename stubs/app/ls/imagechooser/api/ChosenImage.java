// Stand-in for the image chooser library (ls.imagechooser.api), which no registry serves: picks or captures one image into a file of the app.
package ls.imagechooser.api;

public class ChosenImage {
    private final String mFilePathOriginal;
    private final String mFileThumbnail;

    ChosenImage(String filePathOriginal, String fileThumbnail) {
        mFilePathOriginal = filePathOriginal;
        mFileThumbnail = fileThumbnail;
    }

    public String getFilePathOriginal() {
        return mFilePathOriginal;
    }

    public String getFileThumbnail() {
        return mFileThumbnail;
    }
}
