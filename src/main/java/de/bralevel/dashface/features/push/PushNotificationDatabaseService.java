/*
 * Stores push notifications in one SQLite table through the base service's query helpers. Every
 * SQL string is built from mPushColumns, whose insertion order fixes the column order in the
 * CREATE, SELECT, INSERT and UPDATE statements, and bindModelValues binds values in that same
 * order. saveNotification picks insert or update by first checking whether the id exists. The
 * remaining methods read, count, mark or delete rows. createPushNotificationTable has to have run
 * before any other call touches the table.
 */
package de.bralevel.dashface.features.push;

import de.bralevel.dashface.features.logging.LoggableSQLiteStatement;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.offline.OfflineDatabaseBaseService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.sqlcipher.Cursor;

import org.apache.commons.lang3.StringUtils;

public class PushNotificationDatabaseService extends OfflineDatabaseBaseService {

    private static final String TABLE_NAME = "dashfacePushNotificationElement";
    /**
     * LinkedHashMap keeps insertion order, which keeps the generated column lists aligned with the
     * binding order.
     */
    private final LinkedHashMap<String, String> mPushColumns = new LinkedHashMap<>();

    public PushNotificationDatabaseService(CoreModel coreModel){
        super(coreModel);
        initObjectExtraColumns();
    }

    /**
     * A null id counts as new; otherwise the id is new when the lookup returns no row.
     */
    public boolean isNewNotification(String notificationId){
        if(notificationId == null){
            return true;
        }

        String query = String.format("SELECT Id FROM [%s] WHERE [Id] = ?", TABLE_NAME);

        Cursor cursor = rawQuery(query, new String[]{ notificationId });

        boolean returnValue = !cursor.moveToNext();

        cursor.close();

        return returnValue;
    }

    /**
     * Returns null when no row has this id.
     */
    public NotificationElementModel getNotification(String notificationId){
        String query = String.format("SELECT %s FROM [%s] WHERE [Id] = ?", getDefaultSelectString(), TABLE_NAME);

        Cursor cursor = rawQuery(query, new String[]{ notificationId });

        NotificationElementModel returnValue = null;

        if(cursor.moveToNext()){
            returnValue = NotificationElementModel.loadFromCursor(cursor);
        }

        cursor.close();

        return returnValue;
    }

    /**
     * Upsert keyed on Id: an unknown id is inserted, and a known one has every column overwritten.
     */
    public void saveNotification(NotificationElementModel notification){

        boolean isNew = isNewNotification(notification.getNotificationId());

        if (isNew) {
            String insert = String.format("INSERT INTO %s (%s) VALUES (%s)",
                    TABLE_NAME, getColumnInsertListString(), getColumnInsertListParamString());

            LoggableSQLiteStatement prepare = new LoggableSQLiteStatement(mCoreModel, getDatabase(), insert);

            // Binds the ten column values to placeholders 1 to 10, matching the ten question marks
            // in the VALUES list.
            bindModelValues(prepare, notification);

            prepare.executeInsert();

            prepare.close();

        } else {
            // The SET list covers all ten columns, Id included, so the row keeps its Id and the
            // WHERE placeholder becomes parameter 11.
            String updateStatement = String.format("Update \"%s\" SET %s WHERE Id = ?", TABLE_NAME, getColumnUpdateListString());
            if(mCoreModel == null){
                return;
            }

            LoggableSQLiteStatement prepare = new LoggableSQLiteStatement(mCoreModel, getDatabase(), updateStatement);
            // Statement logging is switched off for updates only.
            prepare.setLogging(false);
            int paramCount = bindModelValues(prepare, notification);
            // bindModelValues returns 10, so the id for the WHERE clause goes to parameter 11.
            paramCount++;
            prepare.bind(paramCount, notification.getNotificationId());
            prepare.execute();
            prepare.close();
        }

    }

    public void deleteNotification(NotificationElementModel notification){
        String deleteStatement = String.format("DELETE FROM [%s] WHERE [Id] = ?", TABLE_NAME);

        performNonQuery(deleteStatement, new String[]{ notification.getNotificationId() });
    }

    public void deleteExpiredNotifications(){
        String updateStatement = String.format("DELETE FROM [%s] WHERE [ExpirationDate] < CURRENT_TIMESTAMP", TABLE_NAME);

        performNonQuery(updateStatement, new String[]{});
    }

    /**
     * With onlyUnread, only rows whose Read is 0 are counted, which is how bindModelValues stores
     * false.
     */
    public int getNotificationCount(boolean onlyUnread){

        String query = String.format("SELECT count(1) FROM [%s]", TABLE_NAME);
        if(onlyUnread){
            query = String.format("%s WHERE Read = 0", query);
        }
        return performReadIntQuery(query, new String[]{});
    }

    public void markAllNotificationsRead(){
        String updateStatement = String.format("UPDATE [%s] SET Read = 1", TABLE_NAME);

        performNonQuery(updateStatement, new String[]{});
    }

    /**
     * Newest first by RetrieveDate; with onlyNonExpired, rows whose expiration is not after the
     * current timestamp are left out. A null cursor yields an empty list.
     */
    public List<NotificationElementModel> getAllNotifications(boolean onlyNonExpired){
        String query = String.format("SELECT %s FROM [%s]", getDefaultSelectString(), TABLE_NAME);
        if(onlyNonExpired){
            query = String.format("%s WHERE ExpirationDate > CURRENT_TIMESTAMP", query);
        }

        query = String.format("%s ORDER BY RetrieveDate desc", query);

        List<NotificationElementModel> returnValue = new ArrayList<>();

        Cursor cursor = rawQuery(query, new String[]{});

        if(cursor == null){
            return returnValue;
        }

        while (cursor.moveToNext()){
            NotificationElementModel element = NotificationElementModel.loadFromCursor(cursor);
            returnValue.add(element);
        }

        cursor.close();

        return returnValue;
    }

    public void deleteAllNotifications(){
        String deleteStatement = String.format("DELETE FROM [%s]", TABLE_NAME);
        performNonQuery(deleteStatement, new String[]{});
    }

    /**
     * Produces entries such as "Id" TEXT NOT NULL, joined by commas, for the CREATE statement.
     */
    private String getCreateFieldString() {

        List<String> temp = new ArrayList<>();

        for (String key : mPushColumns.keySet()) {
            temp.add(String.format("\"%s\" %s", key, mPushColumns.get(key)));
        }

        return StringUtils.join(temp, ", ");
    }

    /**
     * Adding, removing or reordering a column here needs the same change in bindModelValues, since
     * the two are matched by position.
     */
    private void initObjectExtraColumns() {

        mPushColumns.put("Id", "TEXT NOT NULL");
        mPushColumns.put("NotificationTitle", "TEXT NOT NULL");
        mPushColumns.put("NotificationMessage", "TEXT");
        mPushColumns.put("NotificationType", "INTEGER NOT NULL");
        mPushColumns.put("MetaViewId", "TEXT");
        mPushColumns.put("MetaObjectId", "TEXT");
        mPushColumns.put("PrimaryKey", "TEXT");
        mPushColumns.put("ExpirationDate", "DATETIME");
        // Insert binds every column, so these DEFAULT clauses do not apply to rows saved by
        // saveNotification; a bound null is stored as NULL.
        mPushColumns.put("RetrieveDate", "DATETIME DEFAULT CURRENT_TIMESTAMP");
        mPushColumns.put("Read", "BOOLEAN DEFAULT 0");

    }

    /**
     * The type is stored as its enum ordinal and Read as 1 or 0; returns the number of bound
     * parameters, 10.
     */
    private int bindModelValues(LoggableSQLiteStatement prepare, NotificationElementModel notification) {
        int paramCount = 0;
        bindValue(prepare, ++paramCount, notification.getNotificationId());
        bindValue(prepare, ++paramCount, notification.getNotificationTitle());

        bindValue(prepare, ++paramCount, notification.getNotificationMessage());

        bindValue(prepare, ++paramCount, notification.getNotificationType().ordinal());

        bindValue(prepare, ++paramCount, notification.getMetaViewId());

        bindValue(prepare, ++paramCount,notification.getMetaObjectId());

        bindValue(prepare, ++paramCount, notification.getPrimaryKey());

        bindValue(prepare, ++paramCount, notification.getExpirationDate());

        bindValue(prepare, ++paramCount, notification.getRetrieveDate());

        bindValue(prepare, ++paramCount, notification.getRead() ? 1 : 0 );

        return paramCount;
    }

    /**
     * Selects each column with its table prefix and aliases it back to its plain name, for example
     * [dashfacePushNotificationElement].[Id] as [Id].
     */
    private String getDefaultSelectString() {
        List<String> temp = new ArrayList<>();

        for (String key : mPushColumns.keySet()) {
            temp.add(String.format("[%s].[%s] as [%s]", TABLE_NAME, key, key));
        }

        return StringUtils.join(temp, ", ");
    }

    /**
     * One question mark per column, ten for the current map.
     */
    private String getColumnInsertListParamString() {
        int valueCount = mPushColumns.size();

        List<String> temp = new ArrayList<>();
        for (int i = 0; i < valueCount; i++) {
            temp.add("?");
        }

        return StringUtils.join(temp, ", ");
    }

    private String getColumnInsertListString() {
        List<String> temp = new ArrayList<>();

        for (String key : mPushColumns.keySet()) {
            temp.add(key);
        }

        return StringUtils.join(temp, ", ");
    }

    /**
     * Yields "Id = ?, NotificationTitle = ?, ..." in map order.
     */
    private String getColumnUpdateListString() {

        List<String> temp = new ArrayList<>();
        for (String key : mPushColumns.keySet()) {
            temp.add(String.format("%s = ?", key));
        }

        return StringUtils.join(temp, ", ");
    }

    private void bindValue(LoggableSQLiteStatement prepare, int paramCount, Object value) {
        prepare.bind(paramCount, value);
    }

    public void createPushNotificationTable() {
        // IF NOT EXISTS leaves an existing table as it is, including its older column set.
        String query = String.format("CREATE TABLE IF NOT EXISTS \"%s\" (%s, PRIMARY KEY(\"Id\"));", TABLE_NAME, getCreateFieldString());

        execSQL(query);
    }

}
