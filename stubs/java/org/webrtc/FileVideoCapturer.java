// Stand-in for the WebRTC media engine (org.webrtc), which no registry serves for the JVM: no media.
package org.webrtc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** A capturer that plays a video file as the camera; the file must exist. */
public class FileVideoCapturer extends ObservedCapturer {
    public FileVideoCapturer(String inputFile) throws IOException {
        if (!new File(inputFile).isFile()) throw new FileNotFoundException(inputFile);
    }
}
