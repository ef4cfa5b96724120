/*
 * Stand-in for wseemann's FFmpegMediaPlayer, whose native player can't load on a JVM: only its
 * constructor, the one member the app calls.
 */
package wseemann.media;

/**
 * No methods and no playback, unlike the library's player, which plays media through native code.
 */
public class FFmpegMediaPlayer {
}
