package com.bbpos.swiper;

/**
 * A framing segment of SignalState's LENGTH mode. The detector works in SILENCE mode and passes no
 * segments, so the type carries nothing.
 */
final class Segment {
}
