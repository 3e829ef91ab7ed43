package com.mivorio.dev793883.app897880;

/**
 * How podcast tracks are played. STREAM plays them straight from the network.
 */
enum StreamMode {
    STREAM
}
