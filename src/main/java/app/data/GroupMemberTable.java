/*
 * Holds the column list of a table linking group_id to friends_id, plus static fields for a
 * selected group.
 */
package app.data;

import java.util.ArrayList;

public class GroupMemberTable {
   public static final String[] groupFriendColumns;
   public static ArrayList<Integer> groupFriendIds;
   public static int selectedGroupId;

   static {
      groupFriendColumns = new String[]{"_id", "group_id", "friends_id", "created_at", "update_at"};
   }

   public GroupMemberTable() {
      super();
   }
}
