/*
 * Stand-in for a sound card, which these machines lack: a Java Sound mixer with one kind of line,
 * a SourceDataLine that takes audio and drops it at the pace of its format, so MicroEmulator's
 * MIDI player (Java's software synthesizer) can open, play and keep time. Registered through
 * META-INF/services; it goes on the emulator's classpath, not into the MIDlet JAR.
 */
package soundcard;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {

    static final Mixer.Info INFO = new Mixer.Info("Silent sound card", "RPG", "Drops audio in real time", "1.0") {
    };

    static final AudioFormat FORMAT = new AudioFormat(44100, 16, 2, true, false);

    static final DataLine.Info LINE = new DataLine.Info(SourceDataLine.class, FORMAT, 4410 * 4);

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (!INFO.equals(info)) {
            throw new IllegalArgumentException("not this mixer: " + info);
        }
        return new SilentMixer();
    }

    /** What the mixer and its line share: no controls and no listeners. */
    abstract static class PlainLine implements Line {

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type type) {
            return false;
        }

        public Control getControl(Control.Type type) {
            throw new IllegalArgumentException("no controls");
        }

        /**
         * Listeners are dropped here, so no OPEN, START, STOP or CLOSE event ever reaches them,
         * unlike a Java Sound line, which notifies its registered listeners.
         */
        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    static class SilentMixer extends PlainLine implements Mixer {

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {LINE};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo();
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass().isAssignableFrom(SourceDataLine.class);
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("no such line: " + info);
            }
            return new SilentLine();
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        /**
         * Gives no lines even while SilentLine objects from getLine are open, whereas
         * Mixer.getSourceLines lists a mixer's open source lines.
         */
        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public void open() {
        }

        public void close() {
        }

        /**
         * Reports open before open() and after close(), unlike a Java Sound line, which is open
         * only between the two.
         */
        public boolean isOpen() {
            return true;
        }
    }

    /**
     * Takes bytes as a sound card would: write blocks while the buffer is full, and the buffer
     * empties at the format's frame rate while the line runs.
     */
    static class SilentLine extends PlainLine implements SourceDataLine {

        private AudioFormat format = FORMAT;

        private int bufferSize = LINE.getMaxBufferSize();

        private boolean open;

        private boolean running;

        /** Frames written, and frames played out by the clock up to playedAt. */
        private long written;

        private long played;

        private long playedAt;

        /** Bytes a frame, at least one, so a format that leaves it unspecified still counts. */
        private int frameSize() {
            return Math.max(1, format.getFrameSize());
        }

        public synchronized void open(AudioFormat format, int bufferSize) {
            this.format = format;
            int frame = frameSize();
            this.bufferSize = bufferSize > 0 ? bufferSize / frame * frame : (int) format.getFrameRate() / 10 * frame;
            open = true;
        }

        public void open(AudioFormat format) {
            open(format, -1);
        }

        public void open() {
            open(format, bufferSize);
        }

        /** Moves played on by the time the line has run since the last look. */
        private synchronized long queued() {
            long now = System.nanoTime();
            if (running) {
                played = Math.min(written, played + (long) ((now - playedAt) * (double) format.getFrameRate() / 1e9));
            }
            playedAt = now;
            return written - played;
        }

        public int write(byte[] b, int off, int len) {
            int frame = frameSize();
            int done = 0;
            while (done < len && open) {
                int room = available();
                if (room < frame) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        break;
                    }
                    continue;
                }
                int n = Math.min(room, len - done) / frame * frame;
                synchronized (this) {
                    written += n / frame;
                }
                done += n;
            }
            return done;
        }

        public int available() {
            return bufferSize - (int) queued() * frameSize();
        }

        public synchronized void drain() {
            while (open && running && queued() > 0) {
                try {
                    wait(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        public synchronized void flush() {
            queued();
            written = played;
        }

        public synchronized void start() {
            queued();
            running = true;
        }

        public synchronized void stop() {
            queued();
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        public int getFramePosition() {
            return (int) getLongFramePosition();
        }

        public long getLongFramePosition() {
            queued();
            return played;
        }

        public long getMicrosecondPosition() {
            return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
        }

        public float getLevel() {
            return -1;
        }

        public Line.Info getLineInfo() {
            return LINE;
        }

        public void close() {
            open = false;
            running = false;
        }

        public boolean isOpen() {
            return open;
        }
    }
}
