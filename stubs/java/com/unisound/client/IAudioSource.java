/*
 * Stand-in for the Unisound SDK's IAudioSource: the audio input a SpeechUnderstander reads
 * (16-bit mono PCM at the ASR_SAMPLING_RATE option, 16 kHz).
 */
package com.unisound.client;

public interface IAudioSource {
    /** Opens the input; 0 on success. */
    int openAudioIn();

    /** Reads up to size bytes into buffer; the count read, or a negative value when the input has failed or ended. */
    int readData(byte[] buffer, int size);

    void closeAudioIn();
}
