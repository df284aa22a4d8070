package com.evnetro.alka.yagnik;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.animation.AnimationUtils;

/**
 * Base class for screens built around a RecyclerView grid with a content-ad layout below it.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {

    /**
     * Sets the layout, gives the grid its column layout manager and fades the grid in.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler);

        final RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        // Posting defers the fade until the grid is attached to the window. Before that, the
        // runnable waits in the view's own queue and then runs on the main thread.
        recyclerView.post(new ViewAnimationStarter(recyclerView,
                AnimationUtils.loadAnimation(this, android.R.anim.fade_in)));
    }

    /**
     * Returns the app's activity class names, relative to the package.
     */
    protected String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_class_names);
    }
}
