// Stand-in for the image chooser library (ls.imagechooser.api), which no registry serves: picks or captures one image into a file of the app.
package ls.imagechooser.api;

import java.util.ArrayList;
import java.util.List;

public class ChosenImages {
    private final List<ChosenImage> mImages = new ArrayList<>();

    void addImage(ChosenImage image) {
        mImages.add(image);
    }

    public int size() {
        return mImages.size();
    }

    public ChosenImage getImage(int index) {
        return mImages.get(index);
    }
}
