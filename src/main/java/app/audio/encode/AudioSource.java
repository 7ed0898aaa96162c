package app.audio.encode;

import android.os.ParcelUuid;

import java.util.UUID;

/**
 * One audio input of a recording or export, mixed by its uuid.
 */
public interface AudioSource {
    boolean isMic();

    ParcelUuid getUuid();

    /**
     * The device microphone; every Mic shares one uuid, since there is at most one in a mix.
     */
    final class Mic implements AudioSource {
        private static final ParcelUuid MIC_UUID = new ParcelUuid(UUID.nameUUIDFromBytes("mic".getBytes()));
        private final boolean echoCanceler;

        public Mic(boolean echoCanceler) {
            this.echoCanceler = echoCanceler;
        }

        public boolean getEchoCanceler() {
            return echoCanceler;
        }

        @Override
        public boolean isMic() {
            return true;
        }

        @Override
        public ParcelUuid getUuid() {
            return MIC_UUID;
        }
    }
}
