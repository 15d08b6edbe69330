/*
 * Rewrites a WebRTC SDP so that its first video section advertises three simulcast layers, each
 * paired with a retransmission SSRC. MungeSdpForSimulcasting splits the text into CRLF lines and
 * finds the video section's primary and RTX SSRCs, taken from an a=ssrc-group:FID line or else
 * from the first a=ssrc line. It records their cname, msid, mslabel and label values, deletes the
 * old ssrc lines, adds two random SSRC pairs and writes new attribute and group lines before the
 * next m-line. splice and insert return resized array copies, so each caller reassigns str and
 * adjusts its own index.
 */
package com.draroria.sdk.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no state besides the log tag, so one instance can be reused for any number of SDPs.
 */
public class MungeSdpForSimulcasting {
  private static final String TAG = "MungeSdpForSimulcasting";
  public MungeSdpForSimulcasting() {

  }

  /**
   * Despite sharing the class name this is an ordinary method returning the munged text; the input
   * is returned unchanged when no video SSRC can be found.
   */
  public String MungeSdpForSimulcasting(String sdp) {
    String str[] = sdp.split("\r\n");
    // mLine stays -1 until the first video m-line is seen, and lines before it are skipped.
    int mLine = -1;
    int scHigh = 0;
    // Index of the line where the new ssrc lines are inserted
    int lIDX = -1;
    ArrayList<Long> ssrc = new ArrayList<>();
    ArrayList<Long> rtxSsrc = new ArrayList<>();
    String cname=null;
    String msid=null;
    String mslabel=null;
    String label=null;
    
    // Index 0 (scHigh) holds -1 until a primary SSRC is found; the tests below read any negative
    // value as 'not found yet'.
    ssrc.add(0, (long)-1);
    rtxSsrc.add(0, (long)-1);

    for(int i=0;i<str.length;i++) {
      // First pass: once an SSRC is known, the next m-line ends the scan and its index becomes the
      // insertion point lIDX; the first video m-line instead opens the section by setting mLine.
      Pattern pattern = Pattern.compile("^m=(\\w+) .*$");
      Matcher matcher = pattern.matcher(str[i]);
      if(matcher.matches()) {
        if(matcher.group(1).equalsIgnoreCase("video")) {
          if(ssrc.get(scHigh) >= 0) {
            lIDX = i;
            break;
          }
          mLine = i;
        } else if(ssrc.get(scHigh) > -1) {
          lIDX = i;
          break;
        }
      } else {
        if(mLine == -1) {
          continue;
        }
        //// Check if existing ssrc-group
        pattern = Pattern.compile("^a=ssrc-group:FID (\\d+) (\\d+)$");
        matcher = pattern.matcher(str[i]);
        if (matcher.matches()) {
          //// There exists Retransmission Rtx, get ssrc and remove the line
          ssrc.set(scHigh, Long.valueOf(matcher.group(1)));
          rtxSsrc.set(scHigh, Long.valueOf(matcher.group(2)));
          // After a removal the following line slides into index i, so i-- makes the loop look at
          // that slot again; the same step follows every splice below.
          str = splice(str, i, 1);
          i--;
          continue;
        }

        // With the SSRC known, each a=ssrc line for it is read for attributes and then deleted
        // together with the RTX lines; a later line for the same attribute overwrites an earlier
        // value.
        if(ssrc.get(scHigh) >= 1) {

          //// Get a=cname, msid, mslabel line
          pattern = Pattern.compile("a=ssrc:" + ssrc.get(scHigh) + " cname:(.+)");
          matcher = pattern.matcher(str[i]);
          if (matcher.matches()) {
            cname = matcher.group(1);
          }

          pattern = Pattern.compile("a=ssrc:" + ssrc.get(scHigh) + " msid:(.+)");
          matcher = pattern.matcher(str[i]);
          if (matcher.matches()) {
            msid = matcher.group(1);
          }

          pattern = Pattern.compile("a=ssrc:" + ssrc.get(scHigh) + " mslabel:(.+)");
          matcher = pattern.matcher(str[i]);
          if (matcher.matches()) {
            mslabel = matcher.group(1);
          }

          pattern = Pattern.compile("a=ssrc:" + ssrc.get(scHigh) + " label:(.+)");
          matcher = pattern.matcher(str[i]);
          if (matcher.matches()) {
            label = matcher.group(1);
          }



          //// Delete Rtx lines
          int idx = str[i].indexOf("a=ssrc:" + rtxSsrc.get(scHigh));
          // Only a line that starts with the prefix, a match at position 0, is removed.
          if (idx == 0) {
            str = splice(str, i, 1);
            i--;
            continue;
          }


          //// Delete ssrc lines if exist
          idx = str[i].indexOf("a=ssrc:" + ssrc.get(scHigh));
          if (idx == 0) {
            str = splice(str, i, 1);
            i--;
            continue;
          }
        }

        // Blank lines inside the video section are dropped as well; String.split already discards
        // trailing empty strings.
        if(str[i].length() == 0) {
          str = splice(str, i, 1);
          i--;
          continue;
        }
      } //// end search line "a=ssrc:*****" string
    }   /// end spliter parsing

    //// No ssrc-group found, take the first video ssrc instead
    if (ssrc.get(scHigh) < 0) {
      // Fallback pass: with no FID group, scanning restarts from the top with mLine reset, and the
      // first a=ssrc line in the video section supplies the SSRC.
      mLine = -1;
      for(int i=0;i<str.length;i++) {
        Pattern pattern = Pattern.compile("^m=(\\w+) .*$");
        Matcher matcher = pattern.matcher(str[i]);
        if(matcher.matches()) {
          if(matcher.group(1).equalsIgnoreCase("video")) {
            if(ssrc.get(scHigh) >= 0) {
              lIDX = i;
              break;
            }
            mLine = i;
          } else if(ssrc.get(scHigh) > -1) {
            lIDX = i;
            break;
          }
        } else {
          if(mLine == -1) {
            continue;
          }

          if(ssrc.get(scHigh) < 0) {
            pattern = Pattern.compile("^a=ssrc:(\\d+) .*$");
            matcher = pattern.matcher(str[i]);
            if(matcher.matches()) {
              // That first line is removed as well; its cname is kept only if it is the cname
              // line, otherwise cname comes from later lines of the same SSRC.
              ssrc.set(scHigh, Long.valueOf(matcher.group(1)));
              pattern = Pattern.compile("a=ssrc:" + ssrc.get(scHigh) + " cname:(.+)");
              matcher = pattern.matcher(str[i]);
              if (matcher.matches()) {
                cname = matcher.group(1);
              }
              str = splice(str, i, 1);
              i--;
              continue;
            }

          } else {

            //// Get a=cname, msid, mslabel line
            pattern = Pattern.compile("a=ssrc:" + ssrc.get(scHigh) + " cname:(.+)");
            matcher = pattern.matcher(str[i]);
            if (matcher.matches()) {
              cname = matcher.group(1);
            }

            pattern = Pattern.compile("a=ssrc:" + ssrc.get(scHigh) + " msid:(.+)");
            matcher = pattern.matcher(str[i]);
            if (matcher.matches()) {
              msid = matcher.group(1);
            }

            pattern = Pattern.compile("a=ssrc:" + ssrc.get(scHigh) + " mslabel:(.+)");
            matcher = pattern.matcher(str[i]);
            if (matcher.matches()) {
              mslabel = matcher.group(1);
            }

            pattern = Pattern.compile("a=ssrc:" + ssrc.get(scHigh) + " label:(.+)");
            matcher = pattern.matcher(str[i]);
            if (matcher.matches()) {
              label = matcher.group(1);
            }



            //// Delete Rtx lines
            int idx = str[i].indexOf("a=ssrc:" + rtxSsrc.get(scHigh));
            if (idx == 0) {
              str = splice(str, i, 1);
              i--;
              continue;
            }


            //// Delete ssrc lines if exist
            idx = str[i].indexOf("a=ssrc:" + ssrc.get(scHigh));
            if (idx == 0) {
              str = splice(str, i, 1);
              i--;
              continue;
            }
          }

          if (str[i].length() == 0) {
            str = splice(str, i, 1);
            i--;
            continue;
          }
        }
      }
    }

    //// Disable Simulcast if a=ssrc does not exist
    if(ssrc.get(scHigh) < 0) {
      Log.i(TAG, "Couldn't find the video SSRC, simulcasting NOT enabled");
      return sdp;
    }

    //// Without a following m-line, append at the end
    if(lIDX < 0) {
      lIDX = str.length;
    }

    //// SSRC for simulcasting
    ssrc.add(1, (long)Math.floor(Math.random()*0xFFFFFFFFL));
    ssrc.add(2, (long)Math.floor(Math.random()*0xFFFFFFFFL));

    //// RTX SSRC
    rtxSsrc.add(1, (long)Math.floor(Math.random()*0xFFFFFFFFL));
    rtxSsrc.add(2, (long)Math.floor(Math.random()*0xFFFFFFFFL));

    // For each of the three layers, writes the primary SSRC's attribute lines and then the RTX
    // SSRC's, only for attributes found earlier. With just cname and msid, each layer adds 4
    // lines, 12 in all, and lIDX ends just past them.
    for(int i=0; i<ssrc.size(); i++) {
      if (cname != null) {
        str = insert(str, lIDX, "a=ssrc:" + ssrc.get(i) + " cname:" + cname);
        lIDX++;
      }

      if (msid != null) {
        str = insert(str, lIDX, "a=ssrc:" + ssrc.get(i) + " msid:" + msid);
        lIDX++;
      }

      if (mslabel != null) {
        str = insert(str, lIDX, "a=ssrc:" + ssrc.get(i) + " mslabel:" + mslabel);
        lIDX++;
      }

      if (label != null) {
        str = insert(str, lIDX, "a=ssrc:" + ssrc.get(i) + " label:" + label);
        lIDX++;
      }

      if (cname != null) {
        str = insert(str, lIDX, "a=ssrc:" + rtxSsrc.get(i) + " cname:" + cname);
        lIDX++;
      }

      if (msid != null) {
        str = insert(str, lIDX, "a=ssrc:" + rtxSsrc.get(i) + " msid:" + msid);
        lIDX++;
      }

      if (mslabel != null) {
        str = insert(str, lIDX, "a=ssrc:" + rtxSsrc.get(i) + " mslabel:" + mslabel);
        lIDX++;
      }

      if (label != null) {
        str = insert(str, lIDX, "a=ssrc:" + rtxSsrc.get(i) + " label:" + label);
        lIDX++;
      }
    }

    //// Insert ssrc-group
    str = insert(str, lIDX, "a=ssrc-group:FID " + ssrc.get(2) + " " + rtxSsrc.get(2));
    str = insert(str, lIDX, "a=ssrc-group:FID " + ssrc.get(1) + " " + rtxSsrc.get(1));
    str = insert(str, lIDX, "a=ssrc-group:FID " + ssrc.get(0) + " " + rtxSsrc.get(0));
    str = insert(str, lIDX, "a=ssrc-group:SIM " + ssrc.get(0) + " " + ssrc.get(1) + " " + ssrc.get(2));


    //// Make sdp by joining splitted string
    String mungedSDP = StringArrayJoin(str,"\r\n");

    // StringArrayJoin puts the separator after every element, so the joined text already ends in
    // CRLF whenever str is non-empty.
    if (!mungedSDP.endsWith("\r\n")) {
      mungedSDP += "\r\n";
    }


    return mungedSDP;
  }






  /**
   * Builds the text by repeated concatenation, adding sym after each element including the last;
   * an empty array yields an empty string.
   */
  private String StringArrayJoin(String[] str, String sym) {
    String sdp = "";
    for(int i=0;i<str.length;i++) {
      sdp += str[i]+sym;
    }
    return sdp;
  }

  /**
   * Copies str into an array shorter by length, skipping index loc and shifting later elements
   * down by length; every caller passes 1, which drops exactly the line at loc.
   */
  private String[] splice(String[] str, int loc, int length) {
    String[] newarray = new String[str.length-length];
    for(int i=0; i<str.length; i++) {
      if(i < loc) {
        newarray[i] = str[i];
      } else if(i == loc && loc+length > i) {
        continue;
      }else {
        newarray[i-length] = str[i];
      }
    }
    return newarray;
  }

  /**
   * Returns a copy one longer, with inserted at loc and the later elements shifted up; loc may be
   * 0 to str.length, and str.length appends at the end.
   */
  private String[] insert(String[] str, int loc, String inserted) {

    String[] newarray = new String[str.length+1];
      for (int i = 0; i < str.length + 1; i++) {
        if (i < loc) {
          newarray[i] = str[i];
        } else if (i == loc) {
          newarray[i] = inserted;
        } else {
          newarray[i] = str[i - 1];
        }
    }
    return newarray;
  }




}
