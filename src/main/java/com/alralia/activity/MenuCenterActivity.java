package com.alralia.activity;

import android.os.Bundle;
import android.widget.GridView;

import app.adapter.HomeMenuAdapter;
import app.data.Choice;
import app.family.FamilySelectorActivity;
import app.res.LayoutIds;
import app.res.ViewIds;
import app.theme.InstallationState;

/**
 * Home menu of the logged-in member: the installation's menu entries, each opening its section.
 * The family list is fetched again on every setupView, and the member can be switched here.
 */
public class MenuCenterActivity extends FamilySelectorActivity {

    GridView menuGrid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_menu_center);
        loadFamily();
        menuGrid = findViewById(ViewIds.menuGrid);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // HomeMenuAdapter disables the entries when one is tapped; a new adapter brings them back
        // when the member returns from that section.
        menuGrid.setAdapter(new HomeMenuAdapter(this, InstallationState.installationConfig.getMenuItems()));
    }

    @Override
    public void onItemClick(Choice item) {
        selectMember(item);
        reload(false);
    }
}
