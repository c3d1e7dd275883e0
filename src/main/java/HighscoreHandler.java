/*
 * Keeps a nine-entry high-score list in two parallel static arrays, names and values, and persists
 * it in a record store. The arrays start with localised default names and scores 900 down to 100.
 * Constructing an instance loads the stored list over the defaults; gotHighscore and add change it
 * in memory, and storeData rewrites the whole store. Each entry is one 13-byte record: up to eight
 * name characters, then the score as five single decimal digits. Scores are held as strings and
 * parsed on each comparison.
 */
import javax.microedition.rms.RecordStore;

public class HighscoreHandler
{
  /**
   * Name of the record store holding the list; both loading and saving use it.
   */
  private String recordName = "HugoInTheSnow7560";
  public static String[] names = {
    Language.get("MenuHighScoreElement1"), Language.get("MenuHighScoreElement2"), Language.get("MenuHighScoreElement3"),
    Language.get("MenuHighScoreElement4"), Language.get("MenuHighScoreElement5"), Language.get("MenuHighScoreElement6"),
    Language.get("MenuHighScoreElement7"), Language.get("MenuHighScoreElement8"), Language.get("MenuHighScoreElement9")
  };
  public static String[] values = {
    "900", "800", "700", "600", "500", "400", "300", "200", "100"
  };
  private int soundState = 0;

  public HighscoreHandler()
  {
    getData();
  }

  /**
   * Opens the store without creating it, so a missing store returns false and leaves the defaults
   * in place. The arrays change only when the store holds exactly one record per entry; any other
   * count skips loading but still closes the store and returns true.
   */
  private boolean getData()
  {
    RecordStore recordStore = null;
    try
    {
      recordStore = RecordStore.openRecordStore(recordName, false);
    } catch (Exception e)
    {
      return false;
    }
    int nRecords = 0;
    try
    {
      nRecords = recordStore.getNumRecords();
    } catch (Exception e)
    {
      return false;
    }


    byte[] bs = new byte[13];
    if (nRecords == names.length) // correctlength
    {
      try
      {
        // record ids start at 1
        for (int i = 0; i < nRecords; i++)
        {
          recordStore.getRecord(i + 1, bs, 0);
          names[i] = "";
          for (int c = 0; c < 8; c++)
          {
            // skip control characters and padding
            if (bs[c] < 31) continue;
            names[i] += (char)bs[c];
          }
          // Joins the five digit bytes as text: bytes 0, 0, 7, 5, 0 give "00750", which parses to
          // 750 and is stored back as "750" without leading zeros.
          String s = "" + bs[8];
          s += bs[9];
          s += bs[10];
          s += bs[11];
          s += bs[12];
          values[i] = "" + Integer.parseInt(s);
        }
      } catch (Exception e)
      {
        return false;
      }
    }
    try
    {
      recordStore.closeRecordStore();
    } catch (Exception e)
    {
      return false;
    }
    return true;
  }

  /**
   * Deletes any old store first, ignoring failures such as the store not existing, so the reopened
   * store is normally empty and the records are added in list order.
   */
  public boolean storeData()
  {
    try
    {
      RecordStore.deleteRecordStore(recordName);
    } catch (Exception e)
    {
    }

    RecordStore recordStore;
    try
    {
      recordStore = RecordStore.openRecordStore(recordName, true);
    } catch (Exception e)
    {
      return false;
    }

    // bytes 0-7 hold the name, bytes 8-12 the score as five decimal digits
    byte[][] b = new byte[values.length][13];
    for (int i = 0; i < values.length; i++)
    {
      int tempHighscore = Integer.parseInt(values[i]);
      // Name bytes left unwritten stay zero, which getData skips as padding.
      for (int c = 0; c < names[i].length(); c++)
        b[i][c] = (byte)names[i].charAt(c);
      // Splits the score into decimal digits from ten-thousands down: 12345 becomes 1, 2, 3, 4, 5.
      b[i][8] = (byte) (tempHighscore / 10000);
      tempHighscore = tempHighscore % 10000;
      b[i][9] = (byte) (tempHighscore / 1000);
      tempHighscore = tempHighscore % 1000;
      b[i][10] = (byte) (tempHighscore / 100);
      tempHighscore = tempHighscore % 100;
      b[i][11] = (byte) (tempHighscore / 10);
      tempHighscore = tempHighscore % 10;
      b[i][12] = (byte) (tempHighscore);
    }

    int n;
    try
    {
      n = recordStore.getNumRecords();
    } catch (Exception e)
    {
      return false;
    }
    // A store that still holds records after the delete has them overwritten in place by id. An
    // empty store gets nine new records, whose ids start at 1.
    if (n != 0)
    {
      try
      {
        // record ids start at 1
        for (int i = 0; i < b.length; i++)
        {
          recordStore.setRecord(i + 1, b[i], 0, b[i].length);
        }
      } catch (Exception e)
      {
        return false;
      }
    } else
    {
      try
      {
        for (int i = 0; i < b.length; i++)
        {
          recordStore.addRecord(b[i], 0, b[i].length);
        }

      } catch (Exception e)
      {
        return false;
      }
    }

    try
    {
      recordStore.closeRecordStore();
    } catch (Exception e)
    {
      return false;
    }
    return true;
  }

  /**
   * A score equal to the lowest listed score also qualifies.
   */
  public boolean gotHighscore(int score)
  {
    if (score >= Integer.parseInt(values[values.length - 1]))
    {
      return true;
    }
    return false;
  }

  /**
   * The lowest entry is always overwritten, whatever its score. The nested loop then compares each
   * slot with every later one and swaps when the later score is higher, leaving the list highest
   * first; equal scores are never swapped. Adding 650 to the defaults replaces 100, then swaps
   * move it up between 700 and 600.
   */
  public void add(String name, int score)
  {
    //add the value on the last place and sort the list with highest score on top
    values[values.length - 1] = "" + score;
    names[names.length - 1] = name;
    for (int i = 0; i < values.length; i++)
      for (int j = i + 1; j < values.length; j++)
        if (Integer.parseInt(values[i]) < Integer.parseInt(values[j]))
        {
          String temp = values[i];
          values[i] = values[j];
          values[j] = temp;
          temp = names[i];
          names[i] = names[j];
          names[j] = temp;
        }
  }
}
