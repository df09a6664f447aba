// Stand-in for the image chooser library (ls.imagechooser.api), which no registry serves: picks or captures one image into a file of the app.
package ls.imagechooser.api;

public interface ImageChooserListener {
    void onImageChosen(ChosenImage image);

    void onError(String reason);

    void onImagesChosen(ChosenImages images);
}
