/*
 * Stores and reads address-book contacts as User rows through xUtils DbUtils, tagged with the
 * owning account's uid. The list form of save writes one group-title row per ContactGroup followed
 * by its members, each stamped with the group name and uid, and findAll reads those rows back and
 * regroups them by name while leaving the title rows out of the member lists. Each method takes
 * its DbUtils from the caller and prints any DbException instead of passing it on, and one lazily
 * created instance is shared by all callers.
 */
package cn.com.melrolix.qidian.utils;

import cn.com.melrolix.qidian.model.ContactGroup;
import cn.com.melrolix.qidian.model.User;

import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import java.util.ArrayList;
import java.util.List;

public class DBContactsHelper {
	  
	/** 
     * DbUtils操作类的持有者 
     */  
     private DBContactsHelper() {  

     }  

    /** 
     * 单例 
     * DBContactsHelper 
     */  
    private static DBContactsHelper instance = null;  

    /** 
     * 单例 
     */  
    public static DBContactsHelper getInstance() {  
        if(instance == null) {  
            instance = new DBContactsHelper();  
        }  
        return instance;  
    } 
    /**
     * The title row is what lets an empty group come back from findAll as a group with an empty
     * list. A null member list saves only the title; a DbException ends the loop, and rows saved
     * before it stay in the database.
     */
    public void save(DbUtils db,List<ContactGroup> list,String uid){
    	try {
    		for(int i=0;i<list.size();i++){
    			List<User> userLists = list.get(i).getList();
          
    			String gName = list.get(i).getName();
        
    			User guser = new User();
                guser.setGname(gName);
                guser.setUid(uid);
                guser.setGroupTitle(true);
                db.save(guser);
   					
                if(userLists!=null){
            		//保存分组成员 
    				int usersSize = userLists.size();
    				for(int j=0;j<usersSize;j++){
    					User user = userLists.get(j);
                        user.setGname(gName);
                        user.setUid(uid);
                        db.save(user);
    				}
                }
                
        	}
           
		} catch (DbException e) {
			e.printStackTrace();
		}
    }
    
    public void save(DbUtils db,User user){
    	try {
          db.save(user);
		} catch (DbException e) {
			e.printStackTrace();
		}
    }
    
	/**
	 * The flag starts as true, so a DbException also yields true; only a query that succeeds and
	 * finds no row for this userId and uid returns false.
	 */
	public boolean isExist(DbUtils db,String uid,String userId) {
		boolean isExist = true;
		try {
			WhereBuilder where = WhereBuilder.b("userId", "=", userId);
			where.and("uid", "=", uid);
			User user = db.findFirst(User.class, where);
			if (user == null) {
				isExist = false;
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return isExist;
	}


    
    /**
     * Reads rows of this uid whose isNewF is null and groups them by gname in first-seen order; a
     * title row only creates its group. For example rows [title A, u1 in A, u2 in B] give [A: u1]
     * and [B: u2]. Returns null if the query gives null or throws.
     */
    public List<ContactGroup> findAll(DbUtils db,String uid){
        List<ContactGroup> list = null ;
    	try {
    		list = new ArrayList<ContactGroup>();
    		Selector selector = Selector.from(User.class);
    		WhereBuilder where = WhereBuilder.b("uid", "=", uid);
    		where.and("isNewF", "is", null);
    		selector.where(where);
			List<User> userList =  db.findAll(selector);
			if(userList==null){
				return null;
			}
			List<User> users = null;
			boolean groupExists;
			ContactGroup cg;
			for(User user:userList){
				groupExists=false;
				for(ContactGroup cgroup:list){
					if(cgroup.getName().equals(user.getGname())){
						if(user.isGroupTitle()){
							
						}else{
						 cgroup.getList().add(user);
						}
						groupExists=true;
					}
					
				}
				if(!groupExists){
					users =  new ArrayList<User>();
					cg = new ContactGroup();
					if(user.isGroupTitle()){
							
					}else{
					  users.add(user);
				    }
				    cg.setName(user.getGname());
				    cg.setList(users);
				    list.add(cg);
				}
		    }
		} catch (DbException e) {
			list = null;
			e.printStackTrace();
		}
    	return list;
    }

    
    /**
     * Matches the userId column, unlike deleteByUid, which removes every row stored under the
     * owning uid.
     */
    public void delete(DbUtils db,String uid){
    	try {
			db.delete(User.class, WhereBuilder.b("userId", "=", uid));
		} catch (DbException e) {
			e.printStackTrace();
		}
    }
    public void deleteByUid(DbUtils db,String uid){
    	try {
			db.delete(User.class, WhereBuilder.b("uid", "=", uid));
		} catch (DbException e) {
			e.printStackTrace();
		}
    }
}
