package cn.com.melrolix.qidian.view;

import cn.dorrolor.foxioc.view.FoxIocActivity;

public class TimeTableActivity extends FoxIocActivity {

}
