package com.welderia.entity;

/**
 * A song, picture or video that can be sent to the renderer. The duration is "H:MM:SS" for songs
 * and milliseconds for gallery videos; mediatype is "audio", "image" or "video".
 */
public class VSMediaItem {

	private long id;
	private String URI;
	/**
	 * A string because its format depends on the mediatype; parse it according to the mediatype.
	 */
	private String duration;
	private String mediatype;
	private String mimeType;
	private String title;
	/**
	 * For songs the media server serves the file under "<mediaId>.mp3".
	 */
	private String mediaId;
	private String localPath;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getURI() {
		return URI;
	}

	public void setURI(String uri) {
		URI = uri;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getMediatype() {
		return mediatype;
	}

	public void setMediatype(String mediatype) {
		this.mediatype = mediatype;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMediaId() {
		return mediaId;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
}
