/*
 * Maps a layout id string to a layout resource id. Only "clock01" is registered, and the string
 * given to the constructor is stored in colorDefalut.
 */
package jp.rendalio.meclockwidget;

import java.util.HashMap;
import java.util.Map;

public class ClockLayout {
    private String colorDefalut = "";
    private String checkColor = "";
    private Map<String, Integer> layouts = new HashMap<String, Integer>();

    ////////////////////////////////////////////////////////////////////////////
    // Constructor method
    ////////////////////////////////////////////////////////////////////////////
    public ClockLayout(String arg_defaultLayout) {


        // set default layout
        colorDefalut = arg_defaultLayout;

        // The key is the id that getLayout looks up, so getLayout("clock01") returns
        // appwidget_analogclock01.
        layouts.put("clock01",R.layout.appwidget_analogclock01);

    }

    ////////////////////////////////////////////////////////////////////////////
    // get color layout method
    ////////////////////////////////////////////////////////////////////////////
    public int getLayout(String id){
        return layouts.get(id);

    }


}
