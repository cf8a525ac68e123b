/*
 * Loads pending members on a background thread, turns them into Contact objects through
 * ContactListBuilder, and hands the list plus a count to the listener on the UI thread.
 * doInBackground stores both results in fields that onPostExecute reads afterwards, so setListener
 * must be called before the task finishes.
 */
package com.obnovia.xunxin.biz.qqcg.download;

import android.os.AsyncTask;

import app.db.dao.MemberDao;
import app.model2.MemberInfo;

import com.obnovia.xunxin.biz.qqcg.contact.Contact;
import com.obnovia.xunxin.biz.qqcg.contact.ContactListBuilder;

import java.util.ArrayList;
import java.util.List;

public class ContactLoadTask extends AsyncTask<String,String,List<Contact>> {

    private ContactLoadListener listener = null;

    /**
     * Set only for the "first" type; any other type leaves it at 0, and 0 is what the listener
     * receives.
     */
    private int totalCount = 0; // 符合条件的数据总数量

    private List<Contact> contacts = new ArrayList<Contact>();

    @Override
    protected List<Contact> doInBackground(String... type) {

        // A missing argument or a null type throws here, before any query runs.
        String typeStr = type[0];

        List<MemberInfo> memberinfos = new ArrayList<MemberInfo>();

        if (typeStr.equals("first")){
            totalCount = MemberDao.getInstance().countActiveStoreMembers();

            // Example: 250 active store members loads the first 100 pending members and reports
            // 250; 80 loads every pending member and reports 80.
            if (totalCount > 100){
                memberinfos = MemberDao.getInstance().getPendingMembersLimit(100);
            }else{
                memberinfos = MemberDao.getInstance().getPendingMembers();
            }
        }else{
            memberinfos = MemberDao.getInstance().getPendingMembers();
        }

        ContactListBuilder Contactlistbuilder = new ContactListBuilder(memberinfos);
        // 获取联系人信息
        contacts = Contactlistbuilder.build();

        return  contacts;

    }

    public void setListener(ContactLoadListener listener){
        this.listener = listener;
    }

    public interface ContactLoadListener{

        void onLoadFailed();

        void onLoaded(List<Contact> contactlist,int totalcount);

    }

    @Override
    protected void onPostExecute(List<Contact> contacts){

        super.onPostExecute(contacts);

        if (listener != null){

            // The field starts as an empty list, so failure is reported only when the builder
            // returns null.
            if (this.contacts == null){
                listener.onLoadFailed();
            }else{
                listener.onLoaded(this.contacts, totalCount);
            }

        }
    }

}
