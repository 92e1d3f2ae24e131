/*
 * Builds the list of frame detectors for one sample rate. Every call creates new decoder and
 * detector instances, so no state is shared between two lists. Header-based decoders are wrapped
 * in BitSync at that rate, while the other detectors receive the rate directly.
 */
package de.rennetix.decoder

import de.rennetix.dsp.BitSync
import de.rennetix.dsp.ImetDetector
import de.rennetix.dsp.MeteolaborDetector

object Decoders {
    /**
     * Liefert alle Frame-Detektoren fuer die Abtastrate [fs]: header-basierte Decoder
     * hinter [BitSync] sowie die eigenstaendigen [ImetDetector]/[MeteolaborDetector].
     * Die beiden Meisei-Decoder teilen sich einen gemeinsamen Zustand.
     */
    fun detectors(fs: Double): List<FrameDetector> {
        // Within one list, both Meisei decoders see the same MeiseiState, so both must come from
        // the same call.
        val meiseiState = MeiseiState()
        return listOf<FrameDetector>(
            BitSync(Rs41Decoder(), fs),
            BitSync(DfmDecoder(), fs),
            BitSync(MeteomodemDecoder(false), fs),
            BitSync(MeteomodemDecoder(true), fs),
            BitSync(MrzDecoder(), fs),
            BitSync(MeiseiDecoder(meiseiState, false), fs),
            BitSync(MeiseiDecoder(meiseiState, true), fs),
            BitSync(WeathexDecoder(), fs),
            ImetDetector(fs),
            MeteolaborDetector(fs, true),
            MeteolaborDetector(fs, false),
        )
    }
}
