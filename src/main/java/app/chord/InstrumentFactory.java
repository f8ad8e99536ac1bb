/*
 * Maps an Instrument value to a new CanvasView that draws a chord. createInstrument handles
 * violao, cavaco and ukulele from a ChordSource with a doubleSize flag; createPositionedInstrument
 * handles violao, cavaco and teclado from a ChordData, and only teclado's StepGridView receives
 * the point. Either method returns null for an Instrument it has no case for.
 */
package app.chord;

import android.content.Context;
import android.graphics.Point;

import app.model.ChordSource;
import app.cifras.Instrument;

public class InstrumentFactory {

    /*
     *---------------------------------------------------------------------------------------------
     *                                                                             CREATE INSTRUMENT
     *---------------------------------------------------------------------------------------------
     */

    public static CanvasView createInstrument(Instrument type, ChordSource chordData, Context context, Point point, boolean doubleSize)
    {
        // A null type makes the enum switch throw NullPointerException before the null return is
        // reached.
        switch (type)
        {
            case violao:
                return new SixStringChordView(context, chordData, doubleSize);

            case cavaco:
                return new ChordChartView(context, chordData, doubleSize);

            case ukulele:
                return new ChordDiagramView(context, chordData, doubleSize);
        }

        return null;
    }

    /*
     *---------------------------------------------------------------------------------------------
     *                                                                             CREATE INSTRUMENT
     *---------------------------------------------------------------------------------------------
     */

    public static CanvasView createPositionedInstrument(Instrument type, ChordData chordData, Context context, Point point)
    {
        switch (type)
        {
            case violao:

                return new SixStringChordView(context, chordData);

            case cavaco:

                return new ChordChartView(context, chordData);

            case teclado:

                return new StepGridView(context, chordData, point);
        }

        return null;
    }
}
