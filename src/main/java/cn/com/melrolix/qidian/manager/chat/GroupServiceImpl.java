/*
 * Stores and reads Group entities in the local chat database, with each method first opening a
 * fresh Session through initDB. addGroups batches its saves in one transaction committed at the
 * end.
 */
package cn.com.melrolix.qidian.manager.chat;

import android.content.Context;

import cn.com.melrolix.chat.core.entity.Group;
import cn.com.melrolix.chat.core.service.GroupService;
import cn.com.melrolix.qidian.manager.utils.Constants;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxdb.core.Session;
import com.cysano.foxdb.core.Transaction;

import java.util.List;

/**
 * 分组业务接口实现类
 */
public class GroupServiceImpl implements GroupService {

    private Session session;
    private FoxDB db;
    public static final String TAG = "LeChat-GroupServiceImpl";

    private void initDB(Context context) {
        // Creates a new database handle and Session on every call; this is the only place session
        // is assigned.
        session = new Session(FoxDB.create(context, Constants.DB_NAME_CHAT, Constants.DB_VERSION_CHAT));
    }

    @Override
    public List<Group> loadGroups(Context context, String userId) {
        initDB(context);
        // Returns every stored Group row, without any filter.
        return session.list(Group.class);
    }

    @Override
    public void addGroup(Group group, Context context) {
        initDB(context);
        session.save(group);
    }

    @Override
    public void addGroups(List<Group> groups, Context context) {
        initDB(context);
        // An empty list begins and commits a transaction without saving anything.
        Transaction tx = session.beginTransaction();
        for (Group group : groups) {
            session.save(group);
        }
        tx.commit();
    }

}
