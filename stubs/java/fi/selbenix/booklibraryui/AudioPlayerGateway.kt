/*
 * Stand-in for fi.selbenix.booklibraryui.AudioPlayerGateway, from the maker's book library UI, a
 * library not in this tree. No audio player is built here: the state stays IDLE.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject

object AudioPlayerGateway {
    enum class PlaybackState {
        IDLE,
        PLAYING,
        PAUSED
    }

    private val stateSubject: BehaviorSubject<PlaybackState> = BehaviorSubject.createDefault(PlaybackState.IDLE)

    val state: Observable<PlaybackState> = stateSubject
}
