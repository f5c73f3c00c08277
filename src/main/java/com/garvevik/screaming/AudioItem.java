/*
 * Holds one track's URI, text tags and kind. The URI's scheme alone decides how the track is
 * handled: an http or https URI is remote and may be cached, and any other URI is an asset path.
 * Items pass between components as a Parcel, and two items count as the same track when their URIs
 * match, whatever their tags.
 */
package com.garvevik.screaming;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset under the playlist's audio folder, or a URL.
 */
public final class AudioItem implements Parcelable {

	/**
	 * The kinds named in a track_types array: "file" or "live_stream".
	 */
	enum TrackType {
		FILE,
		LIVE_STREAM;

		boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/**
		 * An empty or missing name is a file; valueOf throws for any other unknown name.
		 */
		static TrackType fromName(String name) {
			if (name == null || name.length() == 0) {
				return FILE;
			}
			// Locale.US makes "live_stream" become "LIVE_STREAM" under any device locale, where a
			// locale-specific upper-casing of "i" could yield a name valueOf doesn't know.
			return valueOf(name.toUpperCase(Locale.US));
		}
	}

	/**
	 * One instance is shared by every caller of empty(), and its fields can be changed, so a
	 * change to it reaches all of them.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	String uri;
	String title;
	String album;
	/**
	 * Album, artist and year are not set by the constructor, so they stay null until assigned.
	 */
	String artist;
	String year;
	String description;
	TrackType trackType;

	AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	static AudioItem empty() {
		return EMPTY;
	}

	boolean isRemote() {
		String lowerUri = (uri != null) ? uri.toLowerCase(Locale.US) : "";
		return lowerUri.startsWith("http://") || lowerUri.startsWith("https://");
	}

	boolean isAsset() {
		return !isRemote();
	}

	/**
	 * Only remote tracks can be downloaded to the cache.
	 */
	boolean isCacheable() {
		return isRemote();
	}

	/**
	 * The uri without its query or fragment: "http://a/b.mp3?x=1" gives "http://a/b.mp3".
	 */
	static String getBaseUri(String uri) {
		int end = uri.length();
		int query = uri.indexOf('?');
		int fragment = uri.indexOf('#');
		if (query >= 0) {
			end = query;
		}
		// Whichever of '?' or '#' comes first ends the base: "a#f?q" has query at 3 and fragment
		// at 1, so end becomes 1 and the result is "a".
		if (fragment >= 0 && fragment < end) {
			end = fragment;
		}
		return uri.substring(0, end);
	}

	static boolean isSameTrack(AudioItem a, AudioItem b) {
		// Two items with null URIs are never the same track, and titles and tags are ignored.
		return a != null && b != null && a.uri != null && a.uri.equals(b.uri);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof AudioItem)) {
			return false;
		}
		AudioItem item = (AudioItem) other;
		return Equality.areEqual(uri, item.uri) && Equality.areEqual(title, item.title)
				&& Equality.areEqual(album, item.album) && Equality.areEqual(artist, item.artist)
				&& Equality.areEqual(year, item.year)
				&& Equality.areEqual(description, item.description)
				&& trackType == item.trackType;
	}

	@Override
	public int hashCode() {
		// Built from the uri alone, which fits equals because equal items always share a uri.
		return (uri != null) ? uri.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The fields are written in this order, and createFromParcel must read them back in the
		// same order.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(description);
		out.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so the first string read becomes uri and
			// the second becomes title.
			AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.description = in.readString();
			// The kind travels as its enum name and is rebuilt here with valueOf.
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
