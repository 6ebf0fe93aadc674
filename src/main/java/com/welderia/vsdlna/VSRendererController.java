/*
 * Controls one UPnP/DLNA media renderer through the Cling control point: volume, mute, media URI,
 * play, pause, stop, seek and position. The constructor only prepares the service connection; once
 * it is bound, the connection stores the AndroidUpnpService, registers a VSRegistryListener and
 * starts a device search. configureSelectedRenderer must run before any command, since it finds
 * the device's RenderingControl and AVTransport services, subscribes to their GENA events and
 * builds the action callbacks. Commands run these callbacks asynchronously, and the responses and
 * events write mediaInfo and currentState and notify the optional eventListener and
 * statusListener. The getters return values cached from earlier responses, not from the request
 * they send.
 */
package com.welderia.vsdlna;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.welderia.entity.VSMediaItem;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.controlpoint.SubscriptionCallback;
import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.gena.CancelReason;
import org.fourthline.cling.model.gena.GENASubscription;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Action;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.support.avtransport.callback.GetPositionInfo;
import org.fourthline.cling.support.avtransport.callback.Pause;
import org.fourthline.cling.support.avtransport.callback.Play;
import org.fourthline.cling.support.avtransport.callback.Seek;
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI;
import org.fourthline.cling.support.avtransport.callback.Stop;
import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.ProtocolInfo;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.TransportState;
import org.fourthline.cling.support.model.item.Item;
import org.fourthline.cling.support.renderingcontrol.callback.GetVolume;
import org.fourthline.cling.support.renderingcontrol.callback.SetMute;
import org.fourthline.cling.support.renderingcontrol.callback.SetVolume;

/**
 * Takes upnpService, serviceConnection and currentActivity from VSControlPoint and fills them in
 * through the connection callbacks below.
 */
public class VSRendererController extends VSControlPoint {
	
	/**
	 * The renderer last passed to configureSelectedRenderer. It is compared by reference, so
	 * passing the same object again skips reconfiguration.
	 */
	private VSDevice vsDevice;
	
	/**
	 * Each of these holds the latest GENA subscription for its service and is replaced on every
	 * subscribeToService call for that service.
	 */
	private SubscriptionCallback avTransportSubscription;
	private SubscriptionCallback renderingControlSubscription;

	/**
	 * These stay null until configureSelectedRenderer finds the service on the selected device.
	 * Every command checks the matching field and does nothing while it is null.
	 */
	private Service renderingControlService = null;
	private Service avTransportService = null;
	
	
	/**
	 * The AVTransport action list of the current device. configureSelectedRenderer reads it to
	 * decide which transport callbacks to build, and setSeekPosition returns early when it is
	 * empty.
	 */
	private Action[] availableActions;
	
	/**
	 * play, pause, stop, getPosition and getVolume are built once per device in
	 * configureSelectedRenderer. The others are rebuilt on each call because they carry that
	 * call's argument.
	 */
	private ActionCallback play = null;
	private ActionCallback pause = null;
	private ActionCallback stop = null;
	private ActionCallback setSeekPosition = null;
	private ActionCallback getPosition = null;
	private ActionCallback setVolume = null;
	private ActionCallback getVolume = null;
	private ActionCallback setMute = null;
	private ActionCallback setURI = null;
	
	/**
	 * Set to NO_MEDIA_PRESENT on connection, then overwritten by AVTransport events. A caller can
	 * also overwrite it through setRendererState.
	 */
	private TransportState currentState;
	
	private VSRegistryListener registryListener;
	
	/**
	 * Optional. Every use is null-checked, and AVTransport events are handled only when this and
	 * statusListener are both set.
	 */
	private VSRendererControllerListener eventListener = null;
	
	private VSRendererStatusListener statusListener = null;
	
	/**
	 * Shared cache that the asynchronous callbacks write and getVolume, getPosition and muteVolume
	 * read.
	 */
	public VSMediaInfo mediaInfo = new VSMediaInfo();
	
	public VSRendererController(Activity currentActivity) {
		super(currentActivity);
		
		serviceConnection = new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.d("VSRendererController", "onServiceDisconnected");
				upnpService = null;
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.d("VSRendererController", "onServiceConnected");
				upnpService = (AndroidUpnpService) service;
				
				// The registry listener receives the eventListener value held at connection time,
				// so a listener set afterwards through setEventListener does not reach it. It is
				// added before the search so that devices answering the search are reported to it.
				registryListener = new VSRegistryListener(eventListener);
		        // Add the bound listener for future use
		        upnpService.getRegistry().addListener(registryListener);
		
		        // Search asynchronously for all devices
		        upnpService.getControlPoint().search();
		
		        // A freshly bound service has no media loaded yet, so the cached transport state
		        // starts from NO_MEDIA_PRESENT.
		        currentState = TransportState.NO_MEDIA_PRESENT;
			}
		}; 
	}

	@Override
	public void destroy() {
		// Unbinds through the application context and only then clears remote devices, still using
		// the held upnpService reference. Without a bound service nothing is done.
		if (upnpService != null) {
			System.out.println("destrot ediliyior");
            this.currentActivity.getApplicationContext().unbindService(serviceConnection);
            upnpService.getRegistry().removeAllRemoteDevices();
        }
	}
	
	public void setStatusListener(VSRendererStatusListener statusListener){
		this.statusListener=statusListener;
	}
	
	public void setEventListener(VSRendererControllerListener listener){
		this.eventListener=listener;
	}
	public TransportState getRendererState(){
		return currentState;
	}
	/**
	 * Overrides the cached state. The next matching AVTransport event replaces it again.
	 */
	public void setRendererState(TransportState newState){
		this.currentState=newState;
	}
	
	/**
	 * Picks the branch by reference comparison with the two service fields, so callers must assign
	 * the field before calling. Any other service is ignored.
	 */
	private void subscribeToService(Service selectedService) {
		if (selectedService == renderingControlService) {

			renderingControlSubscription = new SubscriptionCallback(renderingControlService){
				@Override
				protected void failed(GENASubscription subscription,
						UpnpResponse responseStatus, Exception exception,
						String defaultMsg) {
					System.out.println("controlService Failed." );
				}

				@Override
				protected void eventsMissed(GENASubscription subscription,
						int numberOfMissedEvents) {
					System.out.println("controlService events missed: " + numberOfMissedEvents );
				}

				@Override
				protected void eventReceived(GENASubscription subscription) {
					System.out.println("EventReceived:");
					System.out.println(subscription.toString()); 
					System.out.println(subscription.getSubscriptionId());
					System.out.println(subscription.getActualDurationSeconds());
					System.out.println(subscription.getRequestedDurationSeconds());
					System.out.println(subscription.getCurrentValues());
					// Events are matched as substrings of the printed state-variable values rather
					// than parsed. Volume and mute changes both report through volumeChanged.
					String eventMessage=subscription.getCurrentValues().values().toString();
					
					if(eventMessage.contains("Volume channel") && eventListener!=null)
						eventListener.volumeChanged();
					if(eventMessage.contains("Mute channel") && eventListener!=null)
						eventListener.volumeChanged();
				}

				@Override
				protected void established(GENASubscription subscription) {
					System.out.println("EventEstablished:");
					System.out.println(subscription.toString());
					System.out.println(subscription.getSubscriptionId());
					System.out.println(subscription.getActualDurationSeconds());
					System.out.println(subscription.getRequestedDurationSeconds());
					System.out.println(subscription.getCurrentValues());
				}

				@Override
				protected void ended(GENASubscription subscription,
						CancelReason reason, UpnpResponse responseStatus) {
					System.out.println( "Ended." );
				}
			};
			
			if(upnpService == null){
				System.out.println("UPNP SERVICE NULL" );
			}else if(upnpService.getControlPoint() == null){
				System.out.println("UPNP SERVICE GETCONTROLPOINT NULL" );
			}
			// The RenderingControl subscription is sent only when a bound service exists. The
			// checks above only log.
			if(upnpService != null)upnpService.getControlPoint().execute(renderingControlSubscription);
		} else if (selectedService == avTransportService) {
			
			avTransportSubscription = new SubscriptionCallback(avTransportService){
				@Override
				protected void failed(GENASubscription subscription,
						UpnpResponse responseStatus, Exception exception,
						String defaultMsg) {
					System.out.println( "avService Failed." );
				}

				@Override
				protected void eventsMissed(GENASubscription subscription,
						int numberOfMissedEvents) {
					System.out.println("avService events missed: " + numberOfMissedEvents );
				}

				@Override
				protected void eventReceived(GENASubscription subscription) {
					System.out.println("EventReceived:");
					System.out.println(subscription.toString()); 
					System.out.println(subscription.getSubscriptionId());
					System.out.println(subscription.getActualDurationSeconds());
					System.out.println(subscription.getRequestedDurationSeconds());
					System.out.println(subscription.getCurrentValues().values().toString());
					
					
					
					// The matches are independent ifs in the order STOPPED, PLAYING, PAUSED,
					// TRANSITIONING, so a message containing several of them fires several
					// notifications and the last match sets currentState. For example, text
					// containing both "PLAYING" and "TRANSITIONING" ends at TRANSITIONING.
					// "PAUSED" also matches the text "PAUSED_PLAYBACK".
					String eventMessage=subscription.getCurrentValues().values().toString();
					
					// Without both listeners set, the event is dropped entirely, and currentState
					// is not updated either.
					if(eventListener!=null && statusListener!=null){
						if(eventMessage.contains("STOPPED")){
							eventListener.stopActionPerformed();
							statusListener.statusChanged("stopped");
							currentState = TransportState.STOPPED;
						}
						if(eventMessage.contains("PLAYING")){
							eventListener.playActionPerformed();
							statusListener.statusChanged("playing");
							currentState = TransportState.PLAYING;
						}
						if(eventMessage.contains("PAUSED")){
							eventListener.pauseActionPerformed();
							statusListener.statusChanged("paused");
							currentState = TransportState.PAUSED_PLAYBACK;
						}
						if(eventMessage.contains("TRANSITIONING")){
							eventListener.transitioningState();
							statusListener.statusChanged("buffering");
							currentState = TransportState.TRANSITIONING;
						}
					}
				}

				@Override
				protected void established(GENASubscription subscription) {
					System.out.println("EventEstablished:");
					System.out.println(subscription);
				}

				@Override
				protected void ended(GENASubscription subscription,
						CancelReason reason, UpnpResponse responseStatus) {
					System.out.println("Ended." );
				}
			};
			upnpService.getControlPoint().execute(avTransportSubscription);
		}
		
	}
	
	/**
	 * Returns -1 without a RenderingControl service. Otherwise it sends GetVolume and immediately
	 * returns the cached value, which comes from an earlier response, from the last setVolume
	 * call, or -1 after a failed GetVolume.
	 */
	public int getVolume() {
        if (renderingControlService == null)
        	return -1;

        upnpService.getControlPoint().execute(getVolume);

        return mediaInfo.volume;
    }
	

    public void setVolume(int finalVolume) {
    	
    	if(renderingControlService != null){
    		setVolume = new SetVolume(renderingControlService, finalVolume) {
    			
    			@Override
    			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
    				Log.d("DEBUG", "Cannot set Volume");
    				if(eventListener!=null)
    					eventListener.actionFailed(invocation, operation, defaultMsg);
    			}
    			
    		};
    		
    		// The cache takes the new volume before the renderer answers, and the failure callback
    		// does not restore it.
    		mediaInfo.volume=finalVolume;
    		
    		upnpService.getControlPoint().execute(setVolume);
    	}
    }
    
    /**
     * Toggles mute relative to the cached desiredMute. The flag takes the requested state only in
     * success, so a failed request leaves the cache unchanged and a retry requests the same state.
     */
    public void muteVolume() {
    	if(renderingControlService != null){
    		final boolean mute = !mediaInfo.desiredMute;
    		setMute = new SetMute(renderingControlService, mute) {
    			
    			@Override
    			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
    				if(eventListener!=null)
    					eventListener.actionFailed(invocation, operation, defaultMsg);
    			}

				@Override
				public void success(ActionInvocation invocation) {
					mediaInfo.desiredMute=mute;
					System.out.println(mediaInfo.desiredMute);
					System.out.println("Successfully Mute Action");
					
					if(eventListener!=null)
    					eventListener.muteActionPerformed();
					
				}
    			
    		};
    		upnpService.getControlPoint().execute(setMute);
    	}
    }
    
	
    /**
     * Sends only the URI, with an empty DIDL-Lite document as metadata. Unlike setMedia, nothing
     * is reported on success.
     */
    public void setURI(String uri){
    	if(avTransportService != null){
    		
    		setURI = new SetAVTransportURI(avTransportService, uri, "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"></DIDL-Lite>") {
        		
    			
    			@Override
        		public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
    				Log.d("DEBUG", "Cannot SET VIDEO URI");
    				if(eventListener!=null)
    					eventListener.actionFailed(invocation, operation, defaultMsg);
        		}
        	};
    		upnpService.getControlPoint().execute(setURI);
    	}
    }
    

	
	
    /**
     * Runs the Play callback built for the current device. Its success handler is empty, so the
     * playing state only arrives through AVTransport events.
     */
    public void play() {
        if (avTransportService != null){
        	
        	upnpService.getControlPoint().execute(play);
        }
        
    }

    /**
     * Returns false only when the device offered no Pause action. Otherwise it returns true before
     * any response, even when no AVTransport service is set and nothing is sent.
     */
    public boolean pause() {
    	if(pause == null)
    		return false;
        if (avTransportService != null && pause != null){
        
			upnpService.getControlPoint().execute(pause);
        }
        return true;
    }

    public void stop() {
        if (avTransportService != null){
        	
        	// Stop failures reach actionFailed only when the event-tracked state is not already
        	// STOPPED (see the Stop callback).
        	upnpService.getControlPoint().execute(stop);
        }
    }
    
    public void setSeekPosition(int seconds) {
    	if (avTransportService != null) {
    		
	    	if (availableActions.length > 0) {
	    		availableActions[0].getName().equalsIgnoreCase("Seek");
	    	}
	    	
	    	// A device that advertises no AVTransport actions gets no Seek request.
	    	if(availableActions.length <= 0)
	    		return;
	    	
	    	// Converts seconds to the H:MM:SS target form that Seek expects; for example, 125
	    	// becomes 00:02:05.
	    	String seekPositionTarget = ModelUtil.toTimeString(seconds);
	    	
	    	System.out.println(seekPositionTarget);
	    	setSeekPosition = new Seek(avTransportService, seekPositionTarget){
	    		
        		@Override
        		public void success(ActionInvocation invocation) {
        			if(eventListener!=null)
    					eventListener.seekActionPerformed();
        		}
        		
        		@Override
        		public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
        			Log.d("DEBUG", "Cannot set SEEK");
                    
                    if(eventListener!=null)
    					eventListener.actionFailed(invocation, operation, defaultMsg);
        		}
        	};
        	
        	upnpService.getControlPoint().execute(setSeekPosition);
            
        }
	}
    
    
    public Service getAVTransportService(){
    	if(avTransportService != null)
    		return avTransportService;
    	return null;
    }
    
    
    /**
     * Returns false only for a null item. Otherwise it returns true at once, even when no
     * AVTransport service is set and nothing is sent, and the outcome arrives later through
     * eventListener.
     */
    public boolean setMedia(VSMediaItem item){
    	
    	Log.d("VSRendererController", "SETMEDIA");
    	if(item == null){
    		System.out.println("Current State: " + currentState);
    		return false;
    	}
    	
    	if(statusListener!=null){
    		// Listeners see "waiting" before any request is built.
    		statusListener.statusChanged("waiting");
    	}
    	
    	
    	String mediaURI = item.getURI();
    	// Tabs and line breaks are stripped, and '&' is escaped as "&amp;" for the hand-built
    	// metadata below, which embeds the URI as XML text inside the res element. For example,
    	// "a?x=1&y=2" becomes "a?x=1&amp;y=2" there, while the transport URI and the generated
    	// metadata, which escapes by itself, take it as it is.
    	mediaURI = mediaURI.replaceAll("(\\r|\\n|\\t)", "");
    	
    	String escapedURI = mediaURI.replace("&", "&amp;");
    	

		if (avTransportService != null) {
			Res itemRes;
			DIDLParser didlParser;
			DIDLContent didlContent;
			Item didlItem;
			String metadata = "";
			
			System.out.println("duration setmedia : " + item.getDuration());
			
			didlParser = new DIDLParser();
			didlContent = new DIDLContent();
			didlItem = null;
			itemRes = new Res();
			itemRes.setValue(mediaURI);
			// The generated resource always carries duration "0". Only the hand-built video and
			// audio metadata below uses the item's duration.
			itemRes.setDuration("0");
			
			DIDLObject.Class itemClass=null;
			
			// These exact mediatype matches set the class and protocol info. For any other value,
			// itemClass stays null and the resource has no protocol info.
			if("image".equals(item.getMediatype())){
				String protocolInfo;
				// PNG is recognised case-insensitively. Every other image mime type is announced
				// as JPEG.
				if(item.getMimeType().equalsIgnoreCase("image/png")){
		            protocolInfo="http-get:*:image/png:DLNA.ORG_PN=PNG_LRG;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
				}else{
					protocolInfo="http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=00f00000000000000000000000000000";
				}
			
				itemClass = new DIDLObject.Class("object.item.imageItem.photo");
	            itemRes.setProtocolInfo(new ProtocolInfo(protocolInfo));
			}else if("video".equals(item.getMediatype())){
				itemClass = new DIDLObject.Class("object.item.videoItem");
	            itemRes.setProtocolInfo(new ProtocolInfo("http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520;DLNA.ORG_OP=01;DLNA.ORG_CI=0"));
			}else if("audio".equals(item.getMediatype())){
				Log.d("SET MEDIA", "AUDIOS SETTED");
				itemClass = new DIDLObject.Class("object.item.audioItem.musicTrack");
	            itemRes.setProtocolInfo(new ProtocolInfo("http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000"));
			}
			didlItem = new Item(Long.toString(item.getId()), "8888", item.getTitle(),"creator", itemClass, Integer.toString(19));
			
			didlItem.addResource(itemRes);
			didlContent.addItem(didlItem);
			//creating didlcontent
			
			
			try {
				// If generation throws, the stack trace is printed and metadata stays as the empty
				// string.
				metadata = didlParser.generate(didlContent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
			
			
			// For video and audio, the hand-built string below replaces the metadata generated
			// above, so the Res and Item settings only matter for images. Each string uses its own
			// item class, escapes the title and inserts the duration as it is.
			if(item.getMediatype().startsWith("video")){
				// Unlike the generated metadata, which uses item.getId(), both hand-built strings
				// give the item id "0".
				metadata = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
				+"<item id=\"0\" parentID=\"8888\" restricted=\"false\">" 
				+ "<dc:description>A random media</dc:description>"
				+ "<dc:title>"+TextUtils.htmlEncode(item.getTitle())+"</dc:title>"
				+ "<upnp:class>object.item.videoItem</upnp:class>"
				+ "<res protocolInfo=\"http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\" duration=\""+item.getDuration()+ "\">" 
				+ escapedURI + "</res>"
				+ "</item></DIDL-Lite>";
			}else if(item.getMediatype().startsWith("audio")){
				metadata = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
				+"<item id=\"0\" parentID=\"8888\" restricted=\"false\">" 
				+ "<dc:description>A random media</dc:description>"
				+ "<dc:title>"+TextUtils.htmlEncode(item.getTitle())+"</dc:title>"
				+ "<upnp:class>object.item.audioItem.musicTrack</upnp:class>"
				+ "<res protocolInfo=\"http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\" duration=\""+item.getDuration()+ "\">" 
				+ escapedURI + "</res>"
				+ "</item></DIDL-Lite>";
			}
			
			// The null check substitutes the text NO_METADATA for the metadata argument.
			if(metadata == null)
				metadata = "NO_METADATA";
			
			Log.i("meta",metadata);
			Log.i("metaURI",mediaURI);
			
			
			
			// Addresses AVTransport instance 0 explicitly.
			setURI = new SetAVTransportURI(new UnsignedIntegerFourBytes(0), avTransportService, mediaURI, metadata){
                
                @Override
                public void success(ActionInvocation invocation) {
                	if(eventListener!=null)
                		eventListener.setAVTransportActionPerformed();
                	
                }
                
                
                        
                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                    Log.d("DEBUG", "Cannot SET VIDEO URI");
                    
                    // A failure without a UpnpResponse is reported as
                    // setAVTransportActionPerformed, the same as success. Only failures that carry
                    // a response go to actionFailed.
                    if(operation == null) {
                    	if(eventListener!=null)
                    		eventListener.setAVTransportActionPerformed();
                    } else
                    	if(eventListener!=null)
                    		eventListener.actionFailed(invocation, operation, defaultMsg);
                    	
                    if (invocation != null)
                    	Log.d("DEBUG-0", invocation.toString());

                    if (operation != null)
                    	Log.d("DEBUG-1", operation.toString());

                    if (defaultMsg != null)
                    	Log.d("DEBUG-2", defaultMsg);
                }
            };
           
			upnpService.getControlPoint().execute(setURI);

		}else{
			Log.d("SETMEDIA", "avtransport service null");
		}

		return true;
	}
    



	/**
	 * Sends GetPositionInfo and returns the PositionInfo cached from an earlier response. The
	 * result is null before the first response or without an AVTransport service.
	 */
	public PositionInfo getPosition() {
		if (avTransportService != null) {
			upnpService.getControlPoint().execute(getPosition);
			return mediaInfo.trackPosition;
		}
		return null;
	}
	
//eventlistener için device dlna-substription için,	
	public void configureSelectedRenderer(VSDevice newSelectedRenderer) {

		// Selecting the same device again is a no-op. A new device re-subscribes both services and
		// rebuilds the callbacks. Action callbacks from a previous device are dropped, so an action
		// the new device does not offer has none.
		if (vsDevice == newSelectedRenderer)
			return;

		// Assigned before the services are looked up, so a device that lacks both services still
		// counts as selected and a repeated call returns early.
		vsDevice = newSelectedRenderer;
		
		//configure RenderingControl Service
		if(newSelectedRenderer.getDevice().findService(new UDAServiceType("RenderingControl", 1)) != null){
			// Must be assigned before subscribeToService, which matches the service by reference
			// against this field.
			renderingControlService = newSelectedRenderer.getDevice().findService(new UDAServiceType("RenderingControl", 1));
			
			Log.d("configureSelectedRenderer", "renderingControlService :" + renderingControlService);
			
			subscribeToService(renderingControlService);
			
			// Built once per device and reused by every getVolume call. A failure sets the cached
			// volume to -1, so later getVolume calls report it as unknown until a response
			// succeeds.
			getVolume = new GetVolume(renderingControlService) {
				@Override
				public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
					mediaInfo.volume = -1;
					
					if(eventListener!=null)
						eventListener.actionFailed(invocation, operation, defaultMsg);
				}

				@Override
				public void received(ActionInvocation invocation, int volume) {
					mediaInfo.volume = volume;
					if(eventListener!=null)
						eventListener.currentVolumeReceived(mediaInfo.volume);
				}
			};
			
			System.out.println("RenderingControl Service Has Been Configured For The Selected Device.");
		} else {
			// With no RenderingControl service, volume and mute commands do nothing and getVolume
			// returns -1.
			renderingControlService = null;
			System.out.println("RenderingControl Service Configuration Has Been Failed.");
		}
		
		
		if(newSelectedRenderer.getDevice().findService(new UDAServiceType("AVTransport", 1)) != null){
			
			Log.d("configureSelectedRenderer", "findservice");
			
			avTransportService = newSelectedRenderer.getDevice().findService(new UDAServiceType("AVTransport", 1));
			
			subscribeToService(avTransportService);
			
			//get actions, the list will be used get information such as "is seek supported ?"
			availableActions = avTransportService.getActions();
			// Cleared before the scan, so any of these actions that the new device does not list
			// stays null.
			play = pause = stop = getPosition = null;
			
			
			// Names are compared case-insensitively, so "getpositioninfo" matches GetPositionInfo.
			// Seek is not built here; setSeekPosition creates it on each call.
			for (int i = 0; i < availableActions.length; i++) {
				
				if (availableActions[i].getName().equalsIgnoreCase("Play")) {
					play = new Play(avTransportService) {
						@Override
						public void failure(ActionInvocation invocation,UpnpResponse operation, String defaultMsg) {
							Log.d("DEBUG", "Cannot Play VIDEO");
		                    
							if(invocation != null)
								Log.d("DEBUG", invocation.toString());
							if(operation != null)
								Log.d("DEBUG", operation.toString());
		                    if(defaultMsg != null)
		                    	Log.d("DEBUG", defaultMsg);
		                    
		                    if(eventListener!=null)
		    					eventListener.actionFailed(invocation, operation, defaultMsg);
						}

						@Override
						public void success(ActionInvocation invocation) {
						}
					};
				} else if (availableActions[i].getName().equalsIgnoreCase("Pause")){
					
							pause = new Pause(avTransportService) {
								@Override
		                        public void failure (ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
		                            Log.d("DEBUG", "Cannot Pause VIDEO");
		                            
		                            if(eventListener!=null)
		            					eventListener.actionFailed(invocation, operation, defaultMsg);
		                        }
								
		                        @Override
		                        public void success(ActionInvocation invocation) {
		                        }
		                    };
						}
				 else if (availableActions[i].getName().equalsIgnoreCase("Stop")){
							stop = new Stop(avTransportService) {
								
								@Override
		                        public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
		                			Log.d("DEBUG", "Cannot Stop VIDEO");
		                            
									if(invocation != null)
										Log.d("DEBUG", invocation.toString());
									if(operation != null)
										Log.d("DEBUG", operation.toString());
				                    if(defaultMsg != null)
				                    	Log.d("DEBUG", defaultMsg);
		                            
		                            // A Stop failure while events already report STOPPED is logged
		                            // but not passed to the listener.
		                            if(currentState != TransportState.STOPPED)
		                            	if(eventListener!=null)
		                            		eventListener.actionFailed(invocation, operation, defaultMsg);
		                            
		                        }
		                        
		                        @Override
		                        public void success(ActionInvocation invocation) {
		                        }
							};
						}
				
						
				 else if (availableActions[i].getName().equalsIgnoreCase("getpositioninfo"))
							getPosition = new GetPositionInfo(avTransportService) {
							

							@Override
							public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
								if(eventListener!=null)
		            				eventListener.actionFailed(invocation, operation, defaultMsg);
							}

							@Override
							public void received(ActionInvocation invocation, PositionInfo positionInfo) {
								
								// getPosition returns this cached value on its next call.
								mediaInfo.trackPosition = positionInfo;
								
								if(eventListener!=null)
            						eventListener.getPositionInfoActionPerformed();
								
							}
						};
			}
			System.out.println("AVTransport Service Has Been Configured For The Selected Device.");
		} else{
			// With no AVTransport service, every transport command and setMedia sends nothing.
			avTransportService = null;
			System.out.println("AVTransport Service Configuration Has Been Failed.");
		}
				
	}
	


	/**
	 * Inner class holding the last known renderer values. Its fields are written from action
	 * callbacks and read by the controller's getters.
	 */
	public class VSMediaInfo {

		/**
		 * -1 means unknown: not yet received, or the last GetVolume failed.
		 */
		public int volume = -1;
		/**
		 * Stays null until the first successful GetPositionInfo response.
		 */
		public PositionInfo trackPosition = null;
		/**
		 * The last mute state the renderer accepted, not one read from it. It starts false, so the
		 * first muteVolume call requests mute. It is volatile so that a value written in the
		 * SetMute success callback is visible to the thread that next calls muteVolume.
		 */
		public volatile boolean desiredMute = false;
	}
	

}
