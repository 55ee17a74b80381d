// Replacement for com.brandongogetap:stickyheaders (not served): a vertical list whose section rows
// (items that are StickyHeader) lie in it like any other row.
package com.brandongogetap.stickyheaders;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler;

public class StickyLayoutManager extends LinearLayoutManager {
    /**
     * Handler ignored: headers never stick.
     */
    public StickyLayoutManager(Context context, StickyHeaderHandler headerHandler) {
        super(context, VERTICAL, false);
    }
}
