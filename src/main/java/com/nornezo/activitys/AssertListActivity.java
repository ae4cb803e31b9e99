/*
 * Hosts a single AssertPagersFragment for a category. onCreate wires the back button and then
 * calls setFragment. setFragment reads the category, type, name and area extras from the starting
 * intent, puts the name in the title bar and adds the fragment into content_assert only when no
 * fragment is already there.
 */
package com.nornezo.activitys;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nornezo.R;
import com.nornezo.fragments.AssertPagersFragment;
import com.nornezo.models.datas.CategoryDO;

public class AssertListActivity extends AppCompatActivity {
    Button btnBack;
    TextView tvName ; //分类名
    public static boolean isShowErrorToast = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assert_list);
        btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tvName = (TextView) findViewById(R.id.tv_name); //分类名

        setFragment();
    }

    private void setFragment(){
        // Each extra is read by key, and a key the caller did not set yields null, which is passed
        // on unchanged.
        String type = getIntent().getStringExtra("type");
        String name = getIntent().getStringExtra("name");
        String area = getIntent().getStringExtra("area");
        CategoryDO category = (CategoryDO)getIntent().getSerializableExtra("CATEGORY");
        tvName.setText(name);

        // A screen rebuilt after rotation or a restore already has its fragment back in content_assert.
        if (getSupportFragmentManager().findFragmentById(R.id.content_assert) != null) {
            return;
        }
        // The caller's category, type and area decide what the fragment shows, while the name is
        // used here only for the title.
        AssertPagersFragment fragment = AssertPagersFragment.newInstance(category, type, area);
		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.content_assert,fragment)
        		.show(fragment)
        		.commit();
    }
}
