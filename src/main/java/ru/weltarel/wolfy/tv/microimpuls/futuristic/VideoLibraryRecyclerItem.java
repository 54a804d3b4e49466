/*
 * Holds one film entry for the video library list: preview image URL, name, provider key, year,
 * genre and film id. Every accessor reads or writes its field as is, except getVideoProvider,
 * which turns the stored provider key into a display label.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic;

public class VideoLibraryRecyclerItem extends ListItem {
    private String previewImage;
    private String nameFilm;
    private String videoProvider;
    private int year;
    private String genreFilm;
    private int filmId;

    public VideoLibraryRecyclerItem(String previewImage, String nameFilm, String videoProvider, int year, String genreFilm, int filmId) {

        this.previewImage = previewImage;
        this.nameFilm = nameFilm;
        this.videoProvider = videoProvider;
        this.year = year;
        this.genreFilm = genreFilm;
        this.filmId = filmId;
    }

    public int getFilmId() {
        return filmId;
    }

    public void setFilmId(int filmId) {
        this.filmId = filmId;
    }

    public String getPreviewImage() {
        return previewImage;
    }

    public void setPreviewImage(String previewImage) {
        this.previewImage = previewImage;
    }

    public String getNameFilm() {
        return nameFilm;
    }

    public void setNameFilm(String nameFilm) {
        this.nameFilm = nameFilm;
    }

    /**
     * Maps the stored key to a label. One known key gives an empty string, so no label is shown,
     * and one is upper-cased. The third known key and any unknown key are returned unchanged. A
     * null key makes the string switch throw NullPointerException.
     */
    public String getVideoProvider() {
        String provider;
        switch (videoProvider) {
            case "smarty":
                provider = "";
                break;
            case "megogo":
                provider = "MEGOGO";
                break;
            case "tvzavr":
                provider = "tvzavr";
                break;
            default:
                provider = videoProvider;
        }
        return provider;
    }

    public void setVideoProvider(String videoProvider) {
        this.videoProvider = videoProvider;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public String getGenreFilm() {
        return genreFilm;
    }

    public void setGenreFilm(String genreFilm) {
        this.genreFilm = genreFilm;
    }

}
