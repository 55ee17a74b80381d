/*
 * Shows a list of help topics from a string-array resource; tapping one of the first three adds a
 * HelpMainFragment that loads a bundled HTML page into the help container. Back presses go first
 * to that fragment's WebView history, then to the fragment back stack and finally to the activity
 * itself. The options menu opens a dialog with the build text and the database version read
 * through the DBHelper singleton. Every page fragment is added under the shared tag HelpMain,
 * which onBackPressed relies on to find it.
 */
package ru.bellania.trainnote.activityandfragment.help;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.database.DBHelper;

public class HelpActivity   extends AppCompatActivity
        implements AdapterView.OnItemClickListener {

 private final String MY_TAG = getClass().getSimpleName();

  private ActionBar actionBar;//Use in toolbar support

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Window features have to be requested before the content view is set, so this runs ahead of
    // super.onCreate and setContentView.
    getWindow().requestFeature(Window.FEATURE_PROGRESS);
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_help);

    Toolbar toolbar = findViewById(R.id.my_toolbar2);
    setSupportActionBar(toolbar);
    // setupActionBar fills the actionBar field, which the next line reads, so it has to run after
    // setSupportActionBar and before the title is set.
    setupActionBar();

    actionBar.setTitle(getResources().getString(R.string.help));
    // The result is set here so that the caller receives RESULT_OK however the activity finishes.
    setResult(RESULT_OK);

    // Positions in this array match the cases in onItemClick, so reordering the array changes
    // which page each row opens.
    String[] values = getResources().getStringArray(R.array.help_list);

    // list of help topics
    ListView listView = findViewById(R.id.lis_view);
    // If the layout has no such list, the screen shows only the toolbar and no rows.
    if(listView!=null){
      listView.setAdapter(new MySimpleArrayAdapter(this, values));
      listView.setOnItemClickListener(this);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.dialog, menu);
    // Returning true makes the inflated menu appear in the action bar.
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Show the app and database versions in a dialog.
    if (item.getItemId() == R.id.action_version) {
      AlertDialog.Builder builder = new AlertDialog.Builder(HelpActivity.this);
      LayoutInflater inflater = HelpActivity.this.getLayoutInflater();
      View customView = inflater.inflate(R.layout.version_dialog, null);

      TextView versionBuild = customView.findViewById(R.id.verson_text_build);
      TextView versionDB = customView.findViewById(R.id.verson_text_db);

      // The database is opened only to read its schema version and is closed as soon as the
      // version text is built.
      SQLiteDatabase db = DBHelper.getInstance(this.getApplicationContext()).getWritableDatabase();
      String bd = this.getResources().getString(R.string.version)+" 0.6.9";
      String db_v = "Версия базы данных "+db.getVersion();
      db.close();

      versionBuild.setText(bd);
      versionDB.setText(db_v);

      builder.setView(customView);
      builder.show();
    }
    // Every selection still reaches super, including after the version dialog has been shown.
    return super.onOptionsItemSelected(item);
  }
  @Override
  public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
    FragmentManager fragmentManager = this.getSupportFragmentManager();

    // Only positions 0 to 2 open a page, and any other position does nothing; each page is added
    // on top of the list instead of replacing it and is pushed on the back stack, so Back removes
    // it again.
    switch(pos) {
      case 0:
        fragmentManager.beginTransaction()
                .add(R.id.help_container, HelpMainFragment.newInstance("file:///android_asset/help_manual.html"), "HelpMain")
                .addToBackStack("HelpMain")
                .commit();
        break;
      case 1:
        fragmentManager.beginTransaction()
                .add(R.id.help_container, HelpMainFragment.newInstance("file:///android_asset/help_main.html"), "HelpMain")
                .addToBackStack("HelpMain")
                .commit();

        break;
      case 2:
        fragmentManager.beginTransaction()
                .add(R.id.help_container, HelpMainFragment.newInstance("file:///android_asset/help_trains.html"), "HelpMain")
                .addToBackStack("HelpMain")
                .commit();
        break;
    }
  }

  /**
   * Binds each help title to a help_list_item row and reuses recycled rows through a ViewHolder
   * stored in the row's tag.
   */
  class MySimpleArrayAdapter extends ArrayAdapter<String> {
    /**
     * A separate reference to the titles, which getView indexes by row position.
     */
    private final String[] values;
    class ViewHolder {
      public TextView textView;
    }

    public MySimpleArrayAdapter (Context context, String[] values) {
      super(context, R.layout.help_list_item, values);
      this.values = values;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
      ViewHolder holder;
      // reuse views
      if (rowView == null) {
        // With no recycled row, a new row is inflated and its TextView is cached in the tag, so
        // later reuse skips findViewById.
        LayoutInflater inflater = getLayoutInflater();
        rowView = inflater.inflate(R.layout.help_list_item, null, true);

        // configure view holder
        holder = new ViewHolder();
        holder.textView = rowView.findViewById(R.id.list_text_view);
        rowView.setTag(holder);
      } else {
        // A recycled row already carries its holder, so only the text needs replacing.
        holder = (ViewHolder) rowView.getTag();
      }

      // fill data
      holder.textView.setText(values[position]);
      return rowView;
    }
  }

  /**
   * Set up the support action bar, if it is available.
   */
  private void setupActionBar() {
    // getSupportActionBar returns null when no support bar is installed, so the Up button is only
    // configured when one exists.
    actionBar = getSupportActionBar();
    if (actionBar != null) {
      // Show the Up button in the action bar.
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }


  @Override
  public void onBackPressed() {
    // The lookup uses the tag shared by every page added in onItemClick; null means no help page
    // is open.
    HelpMainFragment fragment = (HelpMainFragment) getSupportFragmentManager().findFragmentByTag("HelpMain");

    if(fragment==null) {
      super.onBackPressed();
    } else {
      // navigate back inside the help page first
      if (fragment.canGoBack()) {
        // Steps back through the links followed inside the page before the page itself is closed.
        fragment.goBack();
      } else {
        super.onBackPressed();
      }
    }
  }

  @Override
  public void onDestroy() {
    // Finish has already handed the result to the caller by now; onCreate sets it in time.
    setResult(RESULT_OK);
    super.onDestroy();

  }

}
