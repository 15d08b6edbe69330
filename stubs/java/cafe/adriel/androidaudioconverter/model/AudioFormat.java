// Stand-in for AndroidAudioConverter's formats (not served): the format's file extension.
package cafe.adriel.androidaudioconverter.model;

public enum AudioFormat {
    MP3;

    public String getFormat() {
        return name().toLowerCase();
    }
}
