package cyralix.medlist;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

/**
 * At launch, shows a loading spinner, then fades the content in over it.
 */
public class CrossfadeActivity extends AppCompatActivity {

    private View contentView, spinnerView;
    private int animationDuration;
    private boolean showingContent;

    /**
     * Both views animate at the same time for animationDuration. Clearing the listener on showView
     * matters: a leftover hide listener from an earlier crossfade would set it GONE once its
     * fade-in ends.
     */
    private void crossfade(boolean showContent) {
        // Decide which view to show/hide.
        final View showView = showContent ? contentView : spinnerView;
        final View hideView = showContent ? spinnerView : contentView;

        // Set the showView to 0% opacity but visible, so that it is visible
        // (but fully transparent) during the animation.
        showView.setAlpha(0f);
        showView.setVisibility(View.VISIBLE);

        // Animate the showView to 100% opacity, and clear any animation
        // listener set on the view.
        showView.animate().alpha(1f).setDuration(animationDuration).setListener(null);

        // Animate the hideView to 0% opacity. After the animation ends,
        // set its visibility to GONE so it won't
        // participate in layout calculations at all.
        hideView.animate().alpha(0f).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                hideView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crossfade);

        setTitle(getString(R.string.title_crossfade)+" (Ver. 6.56)");

        contentView = findViewById(R.id.content);
        spinnerView = findViewById(R.id.loading_spinner);

        // Content starts GONE and the spinner visible. Because showingContent is true, the
        // crossfade at the end fades content in and the spinner out right away.
        contentView.setVisibility(View.GONE);
        spinnerView.setVisibility(View.VISIBLE);
        showingContent = true;

        // Retrieve and cache the system's default "short" animation time.
        animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        crossfade(showingContent);
    }

    /** Called to create the activity menu */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) { 
        //use xml file to create items in menu
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_crossfade, menu);
        return true;
    }
    
    /**
     * Handles menu events
     * @param item the item in the menu that calls this method
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case android.R.id.home:
	        	// Up always goes to AccountsActivity, whatever screen opened this one.
	        	NavUtils.navigateUpTo(this, new Intent(this,AccountsActivity.class));
	            return true;
	    }  
        return super.onOptionsItemSelected(item);
    }
}
