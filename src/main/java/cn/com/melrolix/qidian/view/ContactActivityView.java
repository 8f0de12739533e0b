/*
 * Hosts a ContactsView fragment under a header bar with a title and a back arrow. onCreate sets
 * the layout and title text and makes the back arrow close the activity. It then places a new
 * ContactsView into view_contacts_activity_rel in one transaction and records it on the back stack
 * under "contact". hidenTitleBar and showTitleBar let other code hide or show the header view
 * vTitle. The back key finishes the activity as a whole.
 */
package cn.com.melrolix.qidian.view;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.com.melrolix.mmxx.R;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragmentActivity;

import com.cysano.metroui.widget.RotateImageView;

public class ContactActivityView extends FoxIocFragmentActivity {
  
	@ViewInject(id = R.id.view_contacts_activity_title)
	private View            vTitle;
	@ViewInject(id =R.id.widget_header_title)
	private TextView        tvTitle;
	@ViewInject(id =R.id.widget_header_back)
	private RotateImageView ritBack;
	private ContactsView    cvfragment;
	
    @Override
    public Class<?> getViewClass() {       
        return this.getClass();
    }
    
    @Override
    public String getBeanLocation() {
        return "beans.xml";
    }
    
    @SuppressWarnings("unused")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);  
        this.setContentView( R.layout.view_contacts_activity);
        this.tvTitle.setText(R.string.view_title_contact);
        // The header back arrow closes the whole activity; it does not pop the fragment first.
        ritBack.setOnClickListener(new View.OnClickListener(){
	          @Override
	          public void onClick(View arg0) {
	             finish();
	          }
          });
        FragmentManager fmanager = this.getSupportFragmentManager();
        
        try {
							 FragmentTransaction ft = fmanager.beginTransaction();
							 if (this.cvfragment==null){	 
								 this.cvfragment = new ContactsView();
								 ft.replace(R.id.view_contacts_activity_rel, this.cvfragment);         
						         // Removing any existing "contact" entry, inclusive, before adding
						         // a new one keeps at most one such entry on the back stack.
						         fmanager.popBackStack("contact", FragmentManager.POP_BACK_STACK_INCLUSIVE);   	 
							     ft.addToBackStack("contact");  				                   			                                                        				     
			                } else{			                      	   
				              ft.show(this.cvfragment);
			                }
            	
            		         ft.commit();
            	}catch(Exception ex) {
                ex.printStackTrace();
            }  
         
    }
    
    public void hidenTitleBar() {
        
    	// vTitle is set only by injection, so this null check makes both title-bar methods do
    	// nothing when that view was not found.
    	if (this.vTitle != null)
            this.vTitle.setVisibility(View.GONE);
    }

    public void showTitleBar() {
        
    	if (this.vTitle != null)
            this.vTitle.setVisibility(View.VISIBLE);
    }
    
    // 重写返回方法
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
	
      boolean result=false;
      // Back finishes the activity directly, so the press is not spent popping the "contact" entry
      // and leaving the container empty; every other key goes to the default handling.
      if (keyCode==KeyEvent.KEYCODE_BACK){
    	  this.finish();
    	  result=true;
          return result;
      }else{
      //不再重复监听按键消息
       return (super.onKeyDown(keyCode,event));
      }
    } 
 
}
