/*
 * Hosts the history list as a child fragment and shows the edit form for a chosen entry either in
 * a second pane beside it or, when the layout has no edit container, in a separate activity. The
 * list and edit fragments report back through the listener interfaces. itemSelected opens an
 * editor, or with id -1 restores the placeholder, and finished restores the placeholder and passes
 * the signal on to the list. Static flags in MyApp carry the edit state across onResume and decide
 * the orientation lock and the menu rebuild.
 */
package com.garbenia.carcosts.gui.verlauf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.gui.common.HostActivity;
import com.garbenia.carcosts.gui.common.PlaceholderFragment;

import java.util.List;

public class VerlaufContainerFragment extends Fragment implements VerlaufFragment.OnItemSelectedListener, TankenFragment.OnFinishListener, PostenFragment.OnFinishListener, HostActivity.OnFinishListener {

    //+ Parameters
    private static final int ACTIVITY_FINISHED_RETURNCODE = 999;

    //+ Vars
    enum itemType {tanken, posten, posten_reparatur, notiz}
    private Menu mMenu;


    public VerlaufContainerFragment() {
        // required fragment constructor
    }

    public static VerlaufContainerFragment newInstance() {
        VerlaufContainerFragment fragment = new VerlaufContainerFragment();
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.verlauf_container_fragment, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The tag check keeps a list fragment that the child manager already holds from being
        // replaced. Only on a first creation with no saved state is a new list added and the edit
        // pane cleared.
        if (getChildFragmentManager().findFragmentByTag("VerlaufContainerFragment") == null) {
            if(savedInstanceState == null) {
                Bundle args = new Bundle();
                args.putInt("id", 11);
                VerlaufFragment frag = VerlaufFragment.newInstance(args);

                getChildFragmentManager().beginTransaction().replace(R.id.verlaufFragContainer, frag, "VerlaufContainerFragment").commit();

                // Add placeholder fragment
                setPlaceholderFragment();
            }
        }
    }

    /**
     * Resuming resets the second pane only when MyApp.verlaufEditFrag says no editor is open, so
     * an open form survives the fragment being paused.
     */
    @Override
    public void onResume(){
        super.onResume();

        // Add placeholder fragment
        if(!MyApp.verlaufEditFrag)
            setPlaceholderFragment();
    }

    /**
     * The placeholder goes in first, then the list fragment found under its tag gets
     * finishedSignal; if that fragment isn't attached, nothing is forwarded.
     */
    @Override public void finished() {
        setPlaceholderFragment();

        // Pass on finished signal to actual verlauf fragment
        VerlaufFragment verlaufFrag = ((VerlaufFragment)getChildFragmentManager().findFragmentByTag("VerlaufContainerFragment"));
        if(verlaufFrag != null) {
            verlaufFrag.finishedSignal();
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // The menu is rebuilt only while no editor is open and visibleFragment is 0. The runnable
        // clears and re-inflates the verlauf menu 200 ms later and then drops the sync item; in
        // every other state the menu is left unchanged here.
        if(MyApp.verlaufEditFrag == false && MyApp.visibleFragment == 0) {
            // Rebuild the menu after a short delay
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    menu.clear();
                    inflater.inflate(R.menu.verlauf, menu);
                    menu.removeItem(R.id.menu_verlauf_sync);
                }
            }, 200);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each add item opens an empty editor of its type, with id 0. Any other item goes to the
        // shared handler in Helper.
        switch (item.getItemId()) {
            case R.id.menu_verlauf_add_tanken:
                itemSelected(0, itemType.tanken);
                return true;

            case R.id.menu_verlauf_add_zahlung:
                itemSelected(0, itemType.posten);
                return true;

            case R.id.menu_verlauf_add_reparatur:
                itemSelected(0, itemType.posten_reparatur);
                return true;

            case R.id.menu_verlauf_add_notiz:
                itemSelected(0, itemType.notiz);
                return true;

            default: return Helper.handleCommonMenuItems(getActivity(), item);
        }
    }


    //+ Overriding functions
    @Override
    public void itemSelected(int id, VerlaufContainerFragment.itemType type) {
        // An id of -1 from a listener means the edit or add was cancelled, so the pane is emptied
        // instead of opening an editor.
        if (id == -1) {
            // Edit / add action cancelled
            setPlaceholderFragment();
        } else {
            // The layout decides the mode: if the inflated view has editFragContainer, the form
            // goes in that pane, and otherwise an activity is started.
            if (getView().findViewById(R.id.editFragContainer) != null) {   // Two pane view
                hideSoftKeyboard();

                Bundle bundle = new Bundle();
                bundle.putInt("id", id);

                Fragment f;
                // Only the posten variants put the type into the bundle, since PostenFragment
                // serves payments, repairs and notes, while tanken has its own fragment.
                if (type == itemType.tanken)
                    // Start tanken edit fragment
                    f = TankenFragment.newInstance(bundle);
                else {
                    // Start posten edit fragment
                    bundle.putSerializable("type", type);
                    f = PostenFragment.newInstance(bundle);
                }

                // Set orientation to landscape
                if(MyApp.visibleFragment == 0)
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

                // After the editor replaces the pane under the tag EditFragment, the flag is set
                // so that a later onResume won't swap it for the placeholder.
                getChildFragmentManager().beginTransaction().replace(R.id.editFragContainer, f, "EditFragment").commit();

                // Set flag such that onResume knows actual state
                MyApp.verlaufEditFrag = true;
            } else {                                                        // Single pane view
                MyApp.sync = false;

                // The id and type go to EditContainerActivity as extras, and its result returns
                // under ACTIVITY_FINISHED_RETURNCODE.
                Intent intent = new Intent(getActivity(), EditContainerActivity.class);
                intent.putExtra("id", id);
                intent.putExtra("type",type);
                startActivityForResult(intent, ACTIVITY_FINISHED_RETURNCODE);
            }
        }
    }


    //+ Helper functions
    public void setPlaceholderFragment() {
        // set flag to indicate that objects are not displayed
        MyApp.verlaufEditFrag = false;

        // The flag above is cleared in both layouts, but the pane swap and the orientation change
        // happen only in the two-pane one. The orientation lock is released only when
        // visibleFragment is 0 and no chart is shown.
        if(getView().findViewById(R.id.editFragContainer) != null) {
            hideSoftKeyboard();

            getChildFragmentManager().beginTransaction().replace(R.id.editFragContainer, PlaceholderFragment.newInstance()).commit();

            // Release the orientation lock
            if(MyApp.visibleFragment == 0 && !MyApp.chartDisplayFrag)
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
    /**
     * With no focused view there is no window token to pass, so nothing is hidden.
     */
    public void hideSoftKeyboard() {
        // Hide keyboard if it isn't already done
        if(getActivity().getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for these request codes are not passed on
        if (requestCode == ACTIVITY_FINISHED_RETURNCODE || requestCode == MyApp.ID_REQUEST_INVITES) {
            // All other request codes go on to each fragment in the child manager, the list and
            // any open editor alike.
            return;
        }

        // Pass events to child fragments
        List<Fragment> list = getChildFragmentManager().getFragments();
        if(list != null) {
            // Forward the result to all child fragments
            for(Fragment f:list)
                f.onActivityResult(requestCode, resultCode, data);
        }
    }
}
