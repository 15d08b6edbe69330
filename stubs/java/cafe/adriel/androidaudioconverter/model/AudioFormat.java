/* Stand-in: see cafe.adriel.androidaudioconverter.AndroidAudioConverter. */
package cafe.adriel.androidaudioconverter.model;

public enum AudioFormat {
    MP3
}
