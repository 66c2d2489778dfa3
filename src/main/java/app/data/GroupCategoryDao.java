package app.data;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * Static column list and lists for the "group_category" table.
 */
public class GroupCategoryDao {
   public static final String[] groupColumns = new String[]{"_id", "group_name", "created_at", "update_at"};
   public static ArrayList<String> groupNames;
   public static ArrayList<String> groupIds;
   public static int groupCount;

   public static Cursor queryGroupCategories(DatabaseHelper databaseHelper) {
      // Counting opens a separate cursor that is never closed; groupCount reflects rows at this
      // moment.
      groupCount = databaseHelper.query("group_category", groupColumns, null, null, null).getCount();
      return databaseHelper.query("group_category", groupColumns, null, null, null);
   }
}
