/*
 * Turns a chord symbol into a ChordData holding a root, a list of ScaleDegree values and the
 * resulting NoteName list. parseChord reads the leading note and the maior/menor mark, gets
 * extensions and an optional bass from AppUtils, and hands them to buildVoicing. buildVoicing
 * starts from III and V and edits that degree list once per ChordType, in list order. It then maps
 * every degree to a note through mapIntervalsToNotes, which calls shiftNote, which indexes
 * chromaticNotes by the count from intervalSemitones. Comparison changes the result only inside
 * intervalSemitones, where it alters the III entries.
 */
package app.chord;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import app.cifras.NoteName;
import app.cifras.ScaleDegree;
import app.cifras.ChordType;
import app.cifras.Comparison;

/**
 * All members are static and keep no fields; removeInterval edits the list it is given, and
 * parseChord appends the bass to the extension list it receives from AppUtils.
 */
public class ChordBuilder {

    /*
     *---------------------------------------------------------------------------------------------
     *                                                                             CONTAINS INTERVAL
     *---------------------------------------------------------------------------------------------
     */

    public static boolean containsInterval(ScaleDegree interval, List<ScaleDegree> intervals) {
        // Linear scan comparing by identity, which is exact for enum constants; the contains flag
        // ends the loop at the first match, and a null list yields false instead of throwing.
        boolean contains = false;
        int c = 0;

        if (intervals == null)
            return false;

        for (c = 0; c < intervals.size() && !contains; c++) {

            if (intervals.get(c) == interval) {
                contains = true;
            }
        }

        return contains;
    }

    /*
     *---------------------------------------------------------------------------------------------
     *                                                                                  PARSE CHORD to CHORDDATA
     *---------------------------------------------------------------------------------------------
     */

    public static ChordData parseChord(String chord)
    {
        // Returns null for a null chord. Example: "C#m7" takes "C#" as the note, since the scan
        // stops at 'm', sees 'm' right after it and picks Comparison.menor; any other character
        // there, or a string ending after the note, keeps maior.
        int c = 0;
        ChordData chordData;
        Comparison comparison;
        NoteName note;
        String noteStr = "";
        String bassNoteStr;
        ChordType bassNote = null;
        List<ChordType> types;

        if (chord == null)
            return null;

        // Collects every leading character from the set, so a sharp counts only when written as
        // '#' and any other character, such as 'b', ends the scan; c is left where the maior/menor
        // check looks.
        while (c < chord.length() && "ABCDEFG#".contains(String.valueOf(chord.charAt(c)))) {
            noteStr += chord.charAt(c);
            c++;
        }

        note = AppUtils.parseNote(noteStr);

        comparison = Comparison.maior;
        if (c < chord.length() && chord.charAt(c) == 'm')
            comparison = Comparison.menor;

        // Extensions are read from the whole chord string, not from position c onward.
        types = AppUtils.parseChordExtensions(chord);

        // Bass note
        bassNoteStr = AppUtils.extractBassNote(chord);

        if (bassNoteStr != null) {
            bassNote = AppUtils.parseChordType(bassNoteStr);
        }

        if (bassNote != null) {

            if (types == null)
                types = new ArrayList<>();

            types.add(bassNote);
        }

        chordData = buildVoicing(note, comparison, types);

        return chordData;
    }

    /*
     *---------------------------------------------------------------------------------------------
     *                                                                                BUILD VOICING
     *---------------------------------------------------------------------------------------------
     */

    public static ChordData buildVoicing(NoteName note, Comparison comp, List<ChordType> types)
    {
        // Every path returns a chord whose notes start with chordData's root, followed by one note
        // per degree mapped from the note argument, never from a root changed by a bass case.
        ChordData chordData = new ChordData();
        List<ScaleDegree> intervals = new ArrayList<>();

        // Set note
        chordData.setRoot(note);

        // Base chord
        intervals.add(ScaleDegree.III);
        // With no types the chord is just the root, III and V: C with maior gives [C, E, G], while
        // with menor III counts 3 semitones and gives [C, D#, G].
        intervals.add(ScaleDegree.V);

        // A null and an empty types list take identical paths and return before the switch.
        if (types == null) {
            chordData.setDegrees(intervals);
            List<NoteName> notes = new ArrayList<>();
            notes.add(chordData.getRoot());
            notes.addAll(mapIntervalsToNotes(note, comp, intervals));
            chordData.setNotes(notes);

            return chordData;
        }

        if (types.size() == 0) {

            chordData.setDegrees(intervals);
            List<NoteName> notes = new ArrayList<>();
            notes.add(chordData.getRoot());
            notes.addAll(mapIntervalsToNotes(note, comp, intervals));
            chordData.setNotes(notes);

            return chordData;
        }

        // Types are applied in list order and most cases append without checking duplicates, so
        // com7 followed by com9 leaves VII_bemol twice and maps it to the same note twice. A type
        // with no case here is ignored; a null element makes the enum switch throw
        // NullPointerException.
        for (int c = 0; c < types.size(); c++)
        {

            switch (types.get(c)) {

                // Sus2
                case sus2:

                    // The sus cases act only for maior; on menor the III stays and nothing is
                    // added. removeInterval drops only the first III, so a second sus still adds
                    // its degree although III is already gone.
                    if (comp == Comparison.maior) {
                        intervals = removeInterval(ScaleDegree.III, intervals);
                        intervals.add(ScaleDegree.II);
                    }
                    break;

                case sus2_diminuida:

                    if (comp == Comparison.maior) {
                        intervals = removeInterval(ScaleDegree.III, intervals);
                        intervals.add(ScaleDegree.II_bemol);
                    }
                    break;

                case sus2_aumentada:

                    if (comp == Comparison.maior) {
                        intervals = removeInterval(ScaleDegree.III, intervals);
                        intervals.add(ScaleDegree.II_sustenido);
                    }
                    break;

                // The add cases keep III and simply append, in either Comparison.
                case add2:

                    intervals.add(ScaleDegree.II);
                    break;

                case add2_aumentada:

                    intervals.add(ScaleDegree.II_sustenido);
                    break;

                case add2_diminuida:

                    intervals.add(ScaleDegree.II_bemol);
                    break;

                // Sus4
                case sus4:

                    if (comp == Comparison.maior) {
                        intervals = removeInterval(ScaleDegree.III, intervals);
                        intervals.add(ScaleDegree.IV);
                    }
                    break;
                case sus4_diminuida:

                    if (comp == Comparison.maior) {
                        intervals = removeInterval(ScaleDegree.III, intervals);
                        intervals.add(ScaleDegree.IV_bemol);
                    }
                    break;
                case sus4_aumentada:

                    if (comp == Comparison.maior) {
                        intervals = removeInterval(ScaleDegree.III, intervals);
                        intervals.add(ScaleDegree.IV_sustenido);
                    }
                    break;
                case add4:

                    intervals.add(ScaleDegree.IV);
                    break;
                case add4_aumentada:

                    intervals.add(ScaleDegree.IV_sustenido);
                    break;
                case add4_diminuida:

                    intervals.add(ScaleDegree.IV_bemol);
                    break;

                // COM 5
                case com5:

                    // com5 removes III in either Comparison and re-adds V only if an earlier
                    // diminuto took it out, so C with com5 gives [C, G].
                    intervals = removeInterval(ScaleDegree.III, intervals);

                    if (!containsInterval(ScaleDegree.V, intervals))
                        intervals.add(ScaleDegree.V);
                    break;
                case com5_diminuida:

                    // Unlike com5, the altered fifths leave III and V in place and append beside
                    // them.
                    intervals.add(ScaleDegree.V_bemol);
                    break;
                case com5_aumentada:

                    intervals.add(ScaleDegree.V_sustenido);
                    break;

                // 6
                case add6:

                    intervals.add(ScaleDegree.VI);
                    break;
                case add6_aumentada:

                    intervals.add(ScaleDegree.VI_sustenido);
                    break;
                case add6_diminuida:

                    intervals.add(ScaleDegree.VI_bemol);
                    break;

                // 7
                case com7:

                    intervals.add(ScaleDegree.VII_bemol);
                    break;
                case com7_maior:

                    intervals.add(ScaleDegree.VII);
                    break;

                // COM 9
                case com9:

                    // The com9, com11 and com13 families add VII_bemol and each lower extension
                    // themselves: C com13 gives C, E, G, A#, D, F, A. Their variants alter only
                    // the top degree, keeping IX and XI plain below it.
                    intervals.add(ScaleDegree.VII_bemol);
                    intervals.add(ScaleDegree.IX);
                    break;
                case com9_diminuida:

                    intervals.add(ScaleDegree.VII_bemol);
                    intervals.add(ScaleDegree.IX_bemol);
                    break;
                case com9_aumentada:

                    intervals.add(ScaleDegree.VII_bemol);
                    intervals.add(ScaleDegree.IX_sustenido);
                    break;

                // add9 and its variants append only the ninth, without VII_bemol.
                case add9:

                    intervals.add(ScaleDegree.IX);
                    break;
                case add9_aumentada:

                    intervals.add(ScaleDegree.IX_sustenido);
                    break;
                case add9_diminuida:

                    intervals.add(ScaleDegree.IX_bemol);
                    break;

                // COM 11
                case com11:

                    intervals.add(ScaleDegree.VII_bemol);
                    intervals.add(ScaleDegree.IX);
                    intervals.add(ScaleDegree.XI);
                    break;

                case com11_diminuida:

                    intervals.add(ScaleDegree.VII_bemol);
                    intervals.add(ScaleDegree.IX);
                    intervals.add(ScaleDegree.XI_bemol);
                    break;

                case com11_aumentada:

                    intervals.add(ScaleDegree.VII_bemol);
                    intervals.add(ScaleDegree.IX);
                    intervals.add(ScaleDegree.XI_sustenido);
                    break;

                case add11:

                    intervals.add(ScaleDegree.XI);
                    break;

                case add11_aumentada:

                    intervals.add(ScaleDegree.XI_sustenido);
                    break;

                case add11_diminuida:

                    intervals.add(ScaleDegree.XI_bemol);
                    break;

                // COM 13
                case com13:

                    intervals.add(ScaleDegree.VII_bemol);
                    intervals.add(ScaleDegree.IX);
                    intervals.add(ScaleDegree.XI);
                    intervals.add(ScaleDegree.XIII);
                    break;

                case com13_diminuida:

                    intervals.add(ScaleDegree.VII_bemol);
                    intervals.add(ScaleDegree.IX);
                    intervals.add(ScaleDegree.XI);
                    intervals.add(ScaleDegree.XIII_bemol);
                    break;
                case com13_aumentada:

                    intervals.add(ScaleDegree.VII_bemol);
                    intervals.add(ScaleDegree.IX);
                    intervals.add(ScaleDegree.XI);
                    intervals.add(ScaleDegree.XIII_sustenido);
                    break;

                case add13:

                    intervals.add(ScaleDegree.XIII);
                    break;

                case add13_aumentada:

                    intervals.add(ScaleDegree.XIII_sustenido);
                    break;
                case add13_diminuida:

                    intervals.add(ScaleDegree.XIII_bemol);
                    break;

                // Diminuto
                case diminuto:

                    // diminuto replaces the first III and V with III_bemol and V_bemol at the end
                    // of the list; C diminuto becomes [C, D#, F#].
                    intervals = removeInterval(ScaleDegree.III, intervals);
                    intervals = removeInterval(ScaleDegree.V, intervals);
                    intervals.add(ScaleDegree.III_bemol);
                    intervals.add(ScaleDegree.V_bemol);
                    break;

                // Bass
                case baixo_C:

                    chordData.setRoot(NoteName.C);
                    intervals.add(0, ScaleDegree.I);
                    break;

                case baixo_C_sustenido:

                    chordData.setRoot(NoteName.C_sustenido);
                    intervals.add(0, ScaleDegree.I);
                    break;

                case baixo_D:

                    chordData.setRoot(NoteName.D);
                    intervals.add(0, ScaleDegree.I);
                    break;

                case baixo_D_sustenido:

                    chordData.setRoot(NoteName.D_sustenido);
                    intervals.add(0, ScaleDegree.I);
                    break;

                case baixo_E:

                    chordData.setRoot(NoteName.E);
                    intervals.add(0, ScaleDegree.I);
                    break;

                case baixo_F:

                    chordData.setRoot(NoteName.F);
                    intervals.add(0, ScaleDegree.I);
                    break;

                case baixo_F_sustenido:

                    chordData.setRoot(NoteName.F_sustenido);
                    intervals.add(0, ScaleDegree.I);
                    break;

                case baixo_G:

                    chordData.setRoot(NoteName.G);
                    intervals.add(0, ScaleDegree.I);
                    break;


                case baixo_G_sustenido:

                    chordData.setRoot(NoteName.G_sustenido);
                    intervals.add(0, ScaleDegree.I);
                    break;

                case baixo_A:

                    chordData.setRoot(NoteName.A);
                    intervals.add(0, ScaleDegree.I);
                    break;

                case baixo_A_sustenido:

                    chordData.setRoot(NoteName.A_sustenido);
                    intervals.add(0, ScaleDegree.I);
                    break;

                case baixo_B:

                    chordData.setRoot(NoteName.B);
                    intervals.add(0, ScaleDegree.I);
                    break;
            }
        }

        // Degrees are stored after mapping, so after the leading root the notes match the stored
        // degrees one for one.
        List<NoteName> notes = new ArrayList<>();
        notes.add(chordData.getRoot());
        notes.addAll(mapIntervalsToNotes(note, comp, intervals));
        chordData.setNotes(notes);
        chordData.setDegrees(intervals);

        return chordData;
    }

    /*
     *---------------------------------------------------------------------------------------------
     *                                                                                  MELODIC INTERVAL SEMI-TONE
     *---------------------------------------------------------------------------------------------
     */

    public static Integer intervalSemitones(Comparison comp, ScaleDegree interval)
    {
        // Returns a semitone count above the root, or null for an unlisted degree or a Comparison
        // that is neither maior nor menor; a null interval makes the switch throw. Counts past 12
        // carry the octave: IX is 14, and XIII_sustenido is the largest at 22.
        if (comp == Comparison.maior)
        {
            switch (interval) {

                case I:
                    return 0;

                case II_bemol:
                    return 1;
                case II:
                    return 2;
                case II_sustenido:
                    return 3;

                case III_bemol:
                    return 3;
                case III:
                    return 4;
                case III_sustenido:
                    return 5;

                case IV_bemol:
                    return 4;
                case IV:
                    return 5;
                case IV_sustenido:
                    return 6;

                case V_bemol:
                    return 6;
                case V:
                    return 7;
                case V_sustenido:
                    return 8;

                case VI_bemol:
                    return 8;
                case VI:
                    return 9;
                case VI_sustenido:
                    return 10;

                case VII_bemol:
                    return 10;
                case VII:
                    return 11;
                case VII_sustenido:
                    return 12;

                case VIII_bemol:
                    return 11;
                case VIII:
                    return 12;
                case VIII_sustenido:
                    return 13;

                case IX_bemol:
                    return 13;
                case IX:
                    return 14;
                case IX_sustenido:
                    return 15;

                case XI_bemol:
                    return 16;
                case XI:
                    return 17;
                case XI_sustenido:
                    return 18;

                case XIII_bemol:
                    return 20;
                case XIII:
                    return 21;
                case XIII_sustenido:
                    return 22;

                default:
                    return null;
            }
        }

        else if (comp == Comparison.menor)
        {
            // This table matches maior except that III is 3 instead of 4 and III_sustenido 4
            // instead of 5, so a plain III lands three semitones above the root here; III_bemol is
            // 3 in both.
            switch (interval) {

                case I:
                    return 0;

                case II_bemol:
                    return 1;
                case II:
                    return 2;
                case II_sustenido:
                    return 3;

                case III_bemol:
                    return 3;
                case III:
                    return 3;
                case III_sustenido:
                    return 4;

                case IV_bemol:
                    return 4;
                case IV:
                    return 5;
                case IV_sustenido:
                    return 6;

                case V_bemol:
                    return 6;
                case V:
                    return 7;
                case V_sustenido:
                    return 8;

                case VI_bemol:
                    return 8;
                case VI:
                    return 9;
                case VI_sustenido:
                    return 10;

                case VII_bemol:
                    return 10;
                case VII:
                    return 11;
                case VII_sustenido:
                    return 12;

                case VIII_bemol:
                    return 11;
                case VIII:
                    return 12;
                case VIII_sustenido:
                    return 13;

                case IX_bemol:
                    return 13;
                case IX:
                    return 14;
                case IX_sustenido:
                    return 15;

                case XI_bemol:
                    return 16;
                case XI:
                    return 17;
                case XI_sustenido:
                    return 18;

                case XIII_bemol:
                    return 20;
                case XIII:
                    return 21;
                case XIII_sustenido:
                    return 22;

                default:
                    return null;
            }
        }

        return null;
    }

    /*
     *---------------------------------------------------------------------------------------------
     *                                                                                  CHROMATIC SCALE
     *---------------------------------------------------------------------------------------------
     */

    public static List<NoteName> chromaticNotes()
    {
        // Builds a new list of 37 entries on every call, with C at indices 0, 12, 24 and 36.
        List<NoteName> notes = new ArrayList<>();

        // Three octaves plus a closing C, so a root shifted by up to 22 semitones stays in range
        // C, C#, D, D#, E, F, F#, G, G#, A, A#, B
        notes.add(NoteName.C);
        notes.add(NoteName.C_sustenido);
        notes.add(NoteName.D);
        notes.add(NoteName.D_sustenido);
        notes.add(NoteName.E);
        notes.add(NoteName.F);
        notes.add(NoteName.F_sustenido);
        notes.add(NoteName.G);
        notes.add(NoteName.G_sustenido);
        notes.add(NoteName.A);
        notes.add(NoteName.A_sustenido);
        notes.add(NoteName.B);

        notes.add(NoteName.C);
        notes.add(NoteName.C_sustenido);
        notes.add(NoteName.D);
        notes.add(NoteName.D_sustenido);
        notes.add(NoteName.E);
        notes.add(NoteName.F);
        notes.add(NoteName.F_sustenido);
        notes.add(NoteName.G);
        notes.add(NoteName.G_sustenido);
        notes.add(NoteName.A);
        notes.add(NoteName.A_sustenido);
        notes.add(NoteName.B);

        notes.add(NoteName.C);
        notes.add(NoteName.C_sustenido);
        notes.add(NoteName.D);
        notes.add(NoteName.D_sustenido);
        notes.add(NoteName.E);
        notes.add(NoteName.F);
        notes.add(NoteName.F_sustenido);
        notes.add(NoteName.G);
        notes.add(NoteName.G_sustenido);
        notes.add(NoteName.A);
        notes.add(NoteName.A_sustenido);
        notes.add(NoteName.B);
        notes.add(NoteName.C);

        return notes;
    }

    /*
     *---------------------------------------------------------------------------------------------
     *                                                                                  SHIFT NOTE
     *---------------------------------------------------------------------------------------------
     */

    public static NoteName shiftNote(NoteName rootNote, Comparison comp, ScaleDegree interval)
    {
        int position;
        List<NoteName> notes = chromaticNotes();

        // The search stops at the first match, so the root's position is 0 to 11 and adding at
        // most 22 stays inside the 37 entries; for example A at 9 plus XIII_sustenido's 22 reads
        // index 31, G. A root not found leaves position 0, which reads as C. A null semitone count
        // throws NullPointerException when unboxed in the addition.
        position = 0;
        for (int c = 0; c < notes.size(); c++) {
            if (rootNote == notes.get(c)) {
                position = c;
                break;
            }
        }

        return notes.get(position + intervalSemitones(comp, interval));
    }

    /*
     *---------------------------------------------------------------------------------------------
     *                                                                     MAP INTERVALS TO NOTES
     *---------------------------------------------------------------------------------------------
     */

    public static List<NoteName> mapIntervalsToNotes(NoteName rootNote, Comparison comp, List<ScaleDegree> intervals)
    {
        List<NoteName> notes;

        // Returns one note per degree in the same order, or null for a null list; a degree
        // intervalSemitones cannot count makes shiftNote throw, so no partial list comes back.
        if (intervals == null)
            return null;

        notes = new ArrayList<>();
        for (int c = 0; c < intervals.size(); c++) {

            notes.add(shiftNote(rootNote, comp, intervals.get(c)));
        }

        return notes;
    }

    /*
     *---------------------------------------------------------------------------------------------
     *                                                                                  REMOVE INTERVAL
     *---------------------------------------------------------------------------------------------
     */

    public static List<ScaleDegree> removeInterval(ScaleDegree interval, List<ScaleDegree> intervals)
    {
        // Edits the given list in place and returns it, so callers reassigning the result keep the
        // same list. Only the first matching degree is removed and the flag stops the loop right
        // after, so c never moves past the element that shifted into its slot; a missing degree
        // leaves the list unchanged and a null list returns null.
        boolean removed = false;

        int c = 0;

        if (intervals == null)
            return null;

        for (c = 0; c < intervals.size() && !removed; c++) {

            if (intervals.get(c) == interval) {

                intervals.remove(c);
                removed = true;
            }
        }

        return intervals;
    }
}
