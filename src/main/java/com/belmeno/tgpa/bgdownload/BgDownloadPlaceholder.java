/*
 * Declares an empty package-private class with no members or behaviour.
 */
package com.belmeno.tgpa.bgdownload;

class BgDownloadPlaceholder {}
