/*
 * Holds one list entry as six strings: title, description, date added, link, image and playlist
 * name. They are set once in the constructor and read through accessors of the same names.
 * DNARynkowView creates these from the server's JSON and copies them into map rows for display.
 */
package pl.fenrator.myfundpl20;

public class DNARynkow {

    private String title = "";
    private String description = "";
    private String dataAdd = "";
    private String link = "";
    private String image = "";
    private String playListName = "";

    public DNARynkow(String title, String description, String dataAdd, String link, String image, String playListName) {
        this.title = title;
        this.description = description;
        this.dataAdd = dataAdd;
        // DNARynkowView appends link to a YouTube watch URL, so link is expected to hold only the
        // video id part.
        this.link = link;
        this.image = image;
        this.playListName = playListName;
    }

    public String title() {
        return title;
    }

    public String description() {
        return description;
    }

    public String link() {
        return link;
    }

    public String image() {
        return image;
    }

    public String playListName() {
        return playListName;
    }

    public String dataAdd() {
        return dataAdd;
    }

}
