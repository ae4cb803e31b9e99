// Stand-in for the VisualOn player's VOOSMPType: only the return-code type a callback declares.
package com.visualon.OSMPPlayer;

public class VOOSMPType {
    public enum VO_OSMP_RETURN_CODE {
    }
}
