// Replacement for com.brandongogetap:stickyheaders (not served): marks an adapter item as a section row.
package com.brandongogetap.stickyheaders.exposed;

public interface StickyHeader {
}
