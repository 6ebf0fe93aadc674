// Stand-in DLNA media renderer of the stand-in TV (a device: not rebuilt). It offers AVTransport and
// RenderingControl on jUPnP support's abstract services, on 127.0.0.1 only with no multicast: the app
// finds it through milatia.upnp.renderer = getDescriptionUrl(). It fetches each URI it is given,
// plays/pauses/stops/seeks with the position taken from the item's DIDL duration, keeps volume and
// mute, and reports STOPPED/PLAYING/PAUSED_PLAYBACK/TRANSITIONING and volume by GENA LastChange.
package stubs.renderer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.internal.compat.java.beans.PropertyChangeListener;
import org.jupnp.internal.compat.java.beans.PropertyChangeSupport;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AVTransportErrorCode;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.lastchange.LastChangeAwareServiceManager;
import org.jupnp.support.lastchange.LastChangeDelegator;
import org.jupnp.support.lastchange.LastChangeParser;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.support.renderingcontrol.lastchange.ChannelMute;
import org.jupnp.support.renderingcontrol.lastchange.ChannelVolume;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable;

public class StandInRenderer {

    private static final Pattern DURATION = Pattern.compile("duration=\"([^\"]*)\"");

    private final Transport transport = new Transport();
    private final Control control = new Control();
    private final Manager<AbstractAVTransportService> transportManager;
    private final Manager<AbstractAudioRenderingControl> controlManager;
    private final UpnpService upnpService;
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "renderer-events");
        thread.setDaemon(true);
        return thread;
    });
    private final String descriptionUrl;

    /** A renderer whose UDN ends with the given MAC address (colons dropped), as the TV's does. */
    @SuppressWarnings("unchecked")
    public StandInRenderer(String macAddress) throws Exception {
        AnnotationLocalServiceBinder binder = new AnnotationLocalServiceBinder();
        LocalService<AbstractAVTransportService> avTransport = binder.read(AbstractAVTransportService.class);
        transportManager = new Manager<AbstractAVTransportService>(avTransport, new AVTransportLastChangeParser(),
                transport);
        LocalService<AbstractAudioRenderingControl> rendering = binder.read(AbstractAudioRenderingControl.class);
        controlManager = new Manager<AbstractAudioRenderingControl>(rendering, new RenderingControlLastChangeParser(),
                control);
        LocalDevice device = new LocalDevice(
                new DeviceIdentity(new UDN("4d696e69-444c-164e-9d41-" + macAddress.replace(":", ""))),
                new UDADeviceType("MediaRenderer", 1), new DeviceDetails("Stand-in TV renderer"),
                new LocalService[] { avTransport, rendering });
        JdkTransportConfiguration configuration = new JdkTransportConfiguration();
        upnpService = new UpnpServiceImpl(configuration);
        upnpService.startup();
        upnpService.getRegistry().addDevice(device);
        descriptionUrl = "http://127.0.0.1:" + configuration.streamServer.getPort()
                + configuration.getNamespace().getDescriptorPath(device);
        ticker.scheduleWithFixedDelay(this::tick, 300, 300, TimeUnit.MILLISECONDS);
    }

    public String getDescriptionUrl() {
        return descriptionUrl;
    }

    public String getLastUri() {
        return transport.lastUri;
    }

    public long getBytesFetched() {
        return transport.bytesFetched;
    }

    public String getState() {
        return transport.state.name();
    }

    public int getVolume() {
        return control.volume;
    }

    public void stop() {
        ticker.shutdownNow();
        upnpService.shutdown();
    }

    /** Ends buffering and finished tracks, then sends the LastChange events gathered since the last tick. */
    private void tick() {
        // Buffering is timed rather than real. The first tick after a play only marks
        // TRANSITIONING as reported, and the next tick switches to PLAYING, so TRANSITIONING lasts
        // at least 300 ms.
        transportManager.fire(() -> {
            synchronized (transport) {
                if (transport.state == TransportState.TRANSITIONING) {
                    if (transport.transitionReported)
                        transport.setState(TransportState.PLAYING);
                    transport.transitionReported = true;
                } else if (transport.state == TransportState.PLAYING && transport.durationSeconds > 0
                        && transport.positionMillis() >= transport.durationSeconds * 1000) {
                    transport.baseMillis = 0;
                    transport.setState(TransportState.STOPPED);
                }
            }
        });
        // RenderingControl has no timed state, so the update is empty; this call only sends the
        // volume or mute changes that setVolume and setMute have gathered.
        controlManager.fire(() -> {
        });
    }

    public static void main(String[] args) throws Exception {
        StandInRenderer renderer = new StandInRenderer(args.length > 0 ? args[0] : "000000000000");
        Runtime.getRuntime().addShutdownHook(new Thread(renderer::stop));
        System.out.println("Renderer description: " + renderer.getDescriptionUrl());
        Thread.currentThread().join();
    }

    /**
     * Keeps one service's instance and LastChange. jUPnP reads a new subscriber's initial state on SUBSCRIBE but
     * listens for it only once its response is out, and drops a LastChange sent to it within 200 ms (LastChange's
     * maximum event rate) of that read: changes wait meanwhile, so none is lost.
     */
    static class Manager<T extends LastChangeDelegator> extends LastChangeAwareServiceManager<T> {

        private final T instance;
        private volatile long quietUntil;

        Manager(LocalService<T> service, LastChangeParser parser, T instance) {
            super(service, parser);
            this.instance = instance;
            service.setManager(this);
        }

        @Override
        protected T createServiceInstance() {
            return instance;
        }

        @Override
        protected int getLockTimeoutMillis() {
            return 10000; // SetAVTransportURI fetches under it; 500 ms (jUPnP) failed ticks and SUBSCRIBEs
        }

        @Override
        protected Collection<StateVariableValue> readInitialEventedStateVariableValues() throws Exception {
            quietUntil = System.currentTimeMillis() + 5000; // bounded, should the subscriber never listen
            return super.readInitialEventedStateVariableValues();
        }

        @Override
        protected PropertyChangeSupport createPropertyChangeSupport(T service) {
            return new PropertyChangeSupport(service) {
                @Override
                public void addPropertyChangeListener(PropertyChangeListener listener) {
                    super.addPropertyChangeListener(listener);
                    quietUntil = System.currentTimeMillis() + 200;
                }
            };
        }

        /** Runs the update and sends the LastChange gathered, unless a subscriber is joining. */
        void fire(Runnable update) {
            lock();
            try {
                if (System.currentTimeMillis() > quietUntil) {
                    update.run();
                    fireLastChange();
                }
            } finally {
                unlock();
            }
        }
    }

    static class Transport extends AbstractAVTransportService {

        private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
        volatile TransportState state = TransportState.NO_MEDIA_PRESENT;
        volatile String lastUri;
        volatile long bytesFetched;
        private String uri;
        private String metadata = "";
        long durationSeconds;
        long baseMillis;
        private long playingSince;
        boolean transitionReported;

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            // Only instance 0 exists, and the instanceId passed to each action is ignored.
            return new UnsignedIntegerFourBytes[] { new UnsignedIntegerFourBytes(0) };
        }

        synchronized long positionMillis() {
            long position = baseMillis + (state == TransportState.PLAYING ? System.currentTimeMillis() - playingSince : 0);
            return durationSeconds > 0 ? Math.min(position, durationSeconds * 1000) : position;
        }

        synchronized void setState(TransportState newState) {
            if (newState == TransportState.PLAYING)
                playingSince = System.currentTimeMillis();
            state = newState;
            getLastChange().setEventedValue(0, new AVTransportVariable.TransportState(newState),
                    new AVTransportVariable.CurrentTransportActions(getCurrentTransportActions(null)));
        }

        private void requireMedia() throws AVTransportException {
            if (uri == null)
                throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "No media");
        }

        @Override
        public void setAVTransportURI(UnsignedIntegerFourBytes instanceId, String currentURI, String currentURIMetaData)
                throws AVTransportException {
            // Set before the fetch, so getLastUri shows a URI even when its fetch fails, while the
            // current media stays the previous one.
            lastUri = currentURI;
            try {
                HttpResponse<byte[]> response = http.send(HttpRequest.newBuilder(URI.create(currentURI)).build(),
                        HttpResponse.BodyHandlers.ofByteArray());
                if (response.statusCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + response.statusCode());
                // The body is only counted, never played; the position comes from the clock and
                // the DIDL duration instead.
                bytesFetched = response.body().length;
            } catch (IOException | IllegalArgumentException | InterruptedException e) {
                throw new AVTransportException(AVTransportErrorCode.RESOURCE_NOT_FOUND, currentURI + ": " + e);
            }
            synchronized (this) {
                uri = currentURI;
                metadata = currentURIMetaData == null ? "" : currentURIMetaData;
                Matcher duration = DURATION.matcher(metadata);
                String value = duration.find() ? duration.group(1) : "0";
                // songs carry H:MM:SS, gallery videos milliseconds
                durationSeconds = value.contains(":") ? ModelUtil.fromTimeString(value) : Long.parseLong(value) / 1000;
                baseMillis = 0;
                getLastChange().setEventedValue(0, new AVTransportVariable.AVTransportURI(URI.create(uri)),
                        new AVTransportVariable.CurrentTrackURI(URI.create(uri)));
                setState(TransportState.STOPPED);
            }
        }

        @Override
        public synchronized void play(UnsignedIntegerFourBytes instanceId, String speed) throws AVTransportException {
            requireMedia();
            if (state != TransportState.PLAYING) {
                transitionReported = false;
                setState(TransportState.TRANSITIONING);
            }
        }

        @Override
        public synchronized void pause(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            if (state != TransportState.PLAYING)
                throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "Not playing");
            baseMillis = positionMillis();
            setState(TransportState.PAUSED_PLAYBACK);
        }

        @Override
        public synchronized void stop(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            requireMedia();
            baseMillis = 0;
            setState(TransportState.STOPPED);
        }

        @Override
        public synchronized void seek(UnsignedIntegerFourBytes instanceId, String unit, String target)
                throws AVTransportException {
            requireMedia();
            long seconds = ModelUtil.fromTimeString(target);
            if (seconds < 0 || durationSeconds > 0 && seconds > durationSeconds)
                throw new AVTransportException(AVTransportErrorCode.ILLEGAL_SEEK_TARGET, target);
            baseMillis = seconds * 1000;
            playingSince = System.currentTimeMillis();
        }

        @Override
        public synchronized PositionInfo getPositionInfo(UnsignedIntegerFourBytes instanceId) {
            String position = ModelUtil.toTimeString(positionMillis() / 1000);
            // The track number is fixed at 1, the absolute time repeats the relative one, and both
            // counts are fixed at Integer.MAX_VALUE.
            return new PositionInfo(1, ModelUtil.toTimeString(durationSeconds), metadata, uri == null ? "" : uri,
                    position, position, Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        @Override
        public synchronized TransportInfo getTransportInfo(UnsignedIntegerFourBytes instanceId) {
            return new TransportInfo(state);
        }

        @Override
        public synchronized MediaInfo getMediaInfo(UnsignedIntegerFourBytes instanceId) {
            return new MediaInfo(uri == null ? "" : uri, metadata);
        }

        @Override
        public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes instanceId) {
            return new DeviceCapabilities(new StorageMedium[] { StorageMedium.NETWORK });
        }

        @Override
        public TransportSettings getTransportSettings(UnsignedIntegerFourBytes instanceId) {
            return new TransportSettings();
        }

        @Override
        protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes instanceId) {
            switch (state) {
            case STOPPED:
                return new TransportAction[] { TransportAction.Play, TransportAction.Seek };
            case PLAYING:
                return new TransportAction[] { TransportAction.Stop, TransportAction.Pause, TransportAction.Seek };
            case PAUSED_PLAYBACK:
                return new TransportAction[] { TransportAction.Play, TransportAction.Stop, TransportAction.Seek };
            case TRANSITIONING:
                return new TransportAction[] { TransportAction.Stop };
            default:
                return new TransportAction[0];
            }
        }

        private AVTransportException unsupported() {
            return new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "Not supported");
        }

        @Override
        public void setNextAVTransportURI(UnsignedIntegerFourBytes instanceId, String nextURI, String nextURIMetaData)
                throws AVTransportException {
            throw unsupported();
        }

        @Override
        public void record(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            throw unsupported();
        }

        @Override
        public void next(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            throw unsupported();
        }

        @Override
        public void previous(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            throw unsupported();
        }

        @Override
        public void setPlayMode(UnsignedIntegerFourBytes instanceId, String newPlayMode) throws AVTransportException {
            throw unsupported();
        }

        @Override
        public void setRecordQualityMode(UnsignedIntegerFourBytes instanceId, String newRecordQualityMode)
                throws AVTransportException {
            throw unsupported();
        }
    }

    static class Control extends AbstractAudioRenderingControl {

        /**
         * Volume starts at 50 and is kept for the Master channel only, because channelName is
         * ignored by the volume and mute methods.
         */
        volatile int volume = 50;
        private volatile boolean mute;

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[] { new UnsignedIntegerFourBytes(0) };
        }

        @Override
        public boolean getMute(UnsignedIntegerFourBytes instanceId, String channelName) {
            return mute;
        }

        @Override
        public void setMute(UnsignedIntegerFourBytes instanceId, String channelName, boolean desiredMute) {
            mute = desiredMute;
            getLastChange().setEventedValue(0, new RenderingControlVariable.Mute(new ChannelMute(Channel.Master, mute)));
        }

        @Override
        public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes instanceId, String channelName) {
            return new UnsignedIntegerTwoBytes(volume);
        }

        @Override
        public void setVolume(UnsignedIntegerFourBytes instanceId, String channelName, UnsignedIntegerTwoBytes desiredVolume) {
            volume = desiredVolume.getValue().intValue();
            getLastChange().setEventedValue(0,
                    new RenderingControlVariable.Volume(new ChannelVolume(Channel.Master, volume)));
        }

        @Override
        protected Channel[] getCurrentChannels() {
            return new Channel[] { Channel.Master };
        }
    }
}
