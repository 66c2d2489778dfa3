/*
 * Reads the "group_category" table. queryGroupCategories records the row count in the static
 * groupCount, then returns a second cursor for the caller to iterate and close.
 */
package app.data;

import android.database.Cursor;

import java.util.ArrayList;

public class GroupCategoryDao {
   public static final String[] groupColumns = new String[]{"_id", "group_name", "created_at", "update_at"};
   public static ArrayList<String> groupNames;
   public static ArrayList<String> groupIds;
   public static int groupCount;

   /**
    * The caller owns and must close the returned cursor.
    */
   public static Cursor queryGroupCategories(DatabaseHelper databaseHelper) {
      // Counting opens a separate cursor, closed at once; groupCount reflects rows at this
      // moment.
      Cursor counted = databaseHelper.query("group_category", groupColumns, null, null, null);
      groupCount = counted.getCount();
      counted.close();
      return databaseHelper.query("group_category", groupColumns, null, null, null);
   }
}
