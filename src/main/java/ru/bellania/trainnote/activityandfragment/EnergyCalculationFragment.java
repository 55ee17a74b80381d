/*
 * Collects start and end counter readings for one to four sections, matching recuperation
 * readings, optional heating readings and an optional correction coefficient. From these it
 * computes net consumption and recuperation and shows them with a per-section breakdown. Each
 * numeric field has a watcher that mirrors its parsed value into an int field and left-pads the
 * text with zeros to a digit count read from preferences, while the coefficient field is forced
 * into a "0.xxx" shape. Values come in from the arguments bundle in onActivityCreated and go back
 * out when saveData writes the field texts into that same bundle and hands it to the host
 * activity, which onAttach requires to implement OnFragmentInteractionListener. calculate and
 * saveData both re-read every field through getDataFromText first, so results follow the current
 * text and not the order in which watchers ran.
 */
package ru.bellania.trainnote.activityandfragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.bellania.trainnote.R;
import ru.bellania.trainnote.calculationhelper.Calculation;
import ru.bellania.trainnote.objectandbehavior.MeizuTextInputEditText;
import ru.bellania.trainnote.util.AppUtils;

/**
 * The fragment is its own click listener, and onClick dispatches on view id for the result button,
 * the add and delete buttons, the switch and the switch's surrounding row.
 */
public class EnergyCalculationFragment extends Fragment implements View.OnClickListener{

    /**
     * Input fields: start and end readings per section, recuperation start and end per section,
     * heating start and end, the coefficient field, and the two total outputs that calculate
     * writes.
     */
    private MeizuTextInputEditText error,  section1start, section2start, section3start, section4start, section1end, section2end, section3end, section4end, heatingStart, recuperationStart1, recuperationStart2, recuperationStart3, recuperationStart4, recuperationEnd1, recuperationEnd2, recuperationEnd3, recuperationEnd4, heatingEnd, totalRecuperation, totalEnergy;
    /**
     * Row containers toggled by setSectionsAmount; the heating containers are hidden when the
     * arguments say heating is off, and errorContainer follows the switch through
     * switchErrorState.
     */
    private LinearLayout errorContainer,heatingStartContainer,heatingEndContainer,start2Container,start3Container,start4Container,end2Container,end3Container,end4Container, start2RecupContainer,start3RecupContainer,start4RecupContainer,end2RecupContainer,end3RecupContainer,end4RecupContainer;
    private TextView tCom, tCom2, sectionsAmountText, recupStartLabel, recupEndLabel;
    /**
     * Coefficient parsed from the error field; it is 0 when the text is empty or unparsable, and
     * calculate treats 0 as "no coefficient" and shows the raw differences.
     */
    private double er;
    /**
     * Read only from the arguments; when true, calculate adds a heating line to the breakdown.
     * saveData does not write it, so it persists only because saveData reuses the same bundle
     * object.
     */
    private boolean heating = false;
    private SwitchCompat msudSwitcher;
    /**
     * Formats totals with at most one decimal place, so 441.0 prints as "441" and 12.34 as "12.3".
     */
    private NumberFormat format = new DecimalFormat("0.#");
    /**
     * Cached readings, updated by each field's watcher and refreshed from the text by
     * getDataFromText before every calculation or save.
     */
    private int energy1, energy2, energy3, energy4, energy1end, energy2end, energy3end, energy4end, recuperation1, recuperation2, recuperation3, recuperation4, recuperationend1, recuperationend2, recuperationend3, recuperationend4, heatStart, heatEnd;
    /**
     * Starts empty and is replaced by the arguments bundle in onCreate, so saveData writes into
     * the object that was passed in and keeps any keys it does not touch.
     */
    private Bundle bundle = new Bundle();
    private OnFragmentInteractionListener mListener;
    /**
     * Containers in a fixed order; the trailing comments in onCreateView give the index of each
     * one.
     */
    private List<ViewGroup> viewGroupList = new ArrayList<>();
    /**
     * sections is the visible row count, which the add and delete buttons keep between 1 and 4,
     * and zeroNumber is the padding width used by setFormattedText. Both defaults are overwritten
     * from preferences in onActivityCreated when an activity is present.
     */
    private int sections, zeroNumber = 8, sectionsDefault = 1;

    /**
     * Fragments are recreated through this no-argument constructor, so any input data must travel
     * as arguments set by newInstance.
     */
    public EnergyCalculationFragment() {
        // Required empty public constructor
    }

    /**
     * Attaches the given bundle as arguments; onCreate adopts it as the working bundle, and
     * onActivityCreated restores the fields from its keys.
     */
    public static EnergyCalculationFragment newInstance(Bundle bundle) {
        EnergyCalculationFragment fragment = new EnergyCalculationFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onOptionsItemSelected to receive the save action.
        setHasOptionsMenu(true);
        // Without arguments, the field keeps its fresh empty Bundle, so a later save produces a
        // bundle holding only the keys saveData writes.
        if (getArguments() != null) {
            bundle = getArguments();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_energy_calculation, container, false);
        // Only looks up views here; watchers and restored values are attached in
        // onActivityCreated, after this layout exists.
        error = v.findViewById(R.id.error);
        heatingStart = v.findViewById(R.id.energy_heat);
        heatingEnd = v.findViewById(R.id.energy_heat_end);
        recuperationStart1 = v.findViewById(R.id.energy_rec_st1);
        recuperationEnd1 = v.findViewById(R.id.energy_rec_end1);
        recuperationStart2 = v.findViewById(R.id.energy_rec_st2);
        recuperationEnd2 = v.findViewById(R.id.energy_rec_end2);
        recuperationStart3 = v.findViewById(R.id.energy_rec_st3);
        recuperationEnd3 = v.findViewById(R.id.energy_rec_end3);
        recuperationStart4 = v.findViewById(R.id.energy_rec_st4);
        recuperationEnd4 = v.findViewById(R.id.energy_rec_end4);
        errorContainer = v.findViewById(R.id.error_container);
        // The row-1 containers are never hidden by setSectionsAmount, so they are kept only as
        // locals and in viewGroupList.
        LinearLayout start1container = v.findViewById(R.id.start_container);
        LinearLayout end1container = v.findViewById(R.id.end_container);
        LinearLayout start1conrecup = v.findViewById(R.id.start_rec_container);
        LinearLayout end1conrecup = v.findViewById(R.id.end_rec_container);
        start2Container = v.findViewById(R.id.start2container);
        start3Container = v.findViewById(R.id.start3container);
        start4Container = v.findViewById(R.id.start4container);
        start2RecupContainer = v.findViewById(R.id.start2recupcontainer);
        start3RecupContainer = v.findViewById(R.id.start3recupcontainer);
        start4RecupContainer = v.findViewById(R.id.start4recupcontainer);
        end2Container = v.findViewById(R.id.end2container);
        end3Container = v.findViewById(R.id.end3container);
        end4Container = v.findViewById(R.id.end4container);
        end2RecupContainer = v.findViewById(R.id.end2reupcontainer);
        end3RecupContainer = v.findViewById(R.id.end3reupcontainer);
        end4RecupContainer = v.findViewById(R.id.end4reupcontainer);
        totalEnergy = v.findViewById(R.id.energy_total);
        totalRecuperation = v.findViewById(R.id.recuperation_total);

        viewGroupList.add(errorContainer); //0
        viewGroupList.add(start1container); //1
        viewGroupList.add(end1container); //2
        viewGroupList.add(start1conrecup); //3
        viewGroupList.add(end1conrecup); //4
        viewGroupList.add(start2Container);//5
        viewGroupList.add(start3Container); //6
        viewGroupList.add(start4Container); //7
        viewGroupList.add(start2RecupContainer); //8
        viewGroupList.add(start3RecupContainer); //9
        viewGroupList.add(start4RecupContainer); //10
        viewGroupList.add(end2Container);//11
        viewGroupList.add(end3Container); //12
        viewGroupList.add(end4Container); //13
        viewGroupList.add(end2RecupContainer); //14
        viewGroupList.add(end3RecupContainer); //15
        viewGroupList.add(end4RecupContainer); //16

        section1start = v.findViewById(R.id.energy1);
        section1end = v.findViewById(R.id.energy1_end);
        section2start = v.findViewById(R.id.energy2);
        section2end = v.findViewById(R.id.energy2_end);
        section3start = v.findViewById(R.id.energy3);
        section3end = v.findViewById(R.id.energy3_end);
        section4start = v.findViewById(R.id.energy4);
        section4end = v.findViewById(R.id.energy4_end);
        sectionsAmountText = v.findViewById(R.id.textSectionAmount);

        msudSwitcher = v.findViewById(R.id.msud_state);
        tCom = v.findViewById(R.id.tCom);
        tCom2 = v.findViewById(R.id.tCom2);
        recupStartLabel = v.findViewById(R.id.recupStartLable);
        recupEndLabel = v.findViewById(R.id.recupEndLable);
        heatingStartContainer = v.findViewById(R.id.heating_start_container);
        heatingEndContainer = v.findViewById(R.id.heating_end_container);
        // The switch and its surrounding row both route to onClick, and the row forwards with
        // performClick, so tapping either one toggles the switch.
        msudSwitcher.setOnClickListener(this);
        RelativeLayout msudSwitcherhelper = v.findViewById(R.id.but_error_checkbox);
        msudSwitcherhelper.setOnClickListener(this);
        Button btnResult = v.findViewById(R.id.btnResult);
        btnResult.setOnClickListener(this);
        ImageButton btnAdd = v.findViewById(R.id.but_add);
        ImageButton btnDel = v.findViewById(R.id.but_del);
        btnAdd.setOnClickListener(this);
        btnDel.setOnClickListener(this);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity()!=null){
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Preferences store both values as strings: section_amount defaults to "1", and
            // numbers, the padding width, defaults to "8".
            sectionsDefault = AppUtils.getIntFromString(sharedPreferences.getString("section_amount", "1"));
            zeroNumber = AppUtils.getIntFromString(sharedPreferences.getString("numbers", "8"));
        }
        // Every reading field gets the same watcher pattern. onTextChanged stores the parsed int
        // in its field, then afterTextChanged passes the text to setFormattedText, whose setText
        // re-enters this watcher and refreshes the field again from the padded text.
        heatingStart.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                heatStart =  AppUtils.getIntFromString(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
                setFormattedText(editable, heatingStart);

            }
        });
        heatingEnd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                heatEnd =  AppUtils.getIntFromString(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
                setFormattedText(editable, heatingEnd);

            }
        });
        // Recuperation watchers, one per start and end field, feed recuperation1..4 and
        // recuperationend1..4, which calculate turns into absolute differences.
        recuperationStart1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                recuperation1 =  AppUtils.getIntFromString(charSequence.toString());

            }

            @Override
            public void afterTextChanged(Editable editable) {
                setFormattedText(editable, recuperationStart1);


            }
        });
        recuperationEnd1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                recuperationend1 =  AppUtils.getIntFromString(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
                setFormattedText(editable, recuperationEnd1);
            }
        });
        recuperationStart2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                recuperation2 =  AppUtils.getIntFromString(charSequence.toString());

            }

            @Override
            public void afterTextChanged(Editable editable) {
                setFormattedText(editable, recuperationStart2);


            }
        });
        recuperationEnd2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                recuperationend2 =  AppUtils.getIntFromString(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
                setFormattedText(editable, recuperationEnd2);
            }
        });
        recuperationStart3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                recuperation3 =  AppUtils.getIntFromString(charSequence.toString());

            }

            @Override
            public void afterTextChanged(Editable editable) {
                setFormattedText(editable, recuperationStart3);


            }
        });
        recuperationEnd3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                recuperationend3 =  AppUtils.getIntFromString(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
                setFormattedText(editable, recuperationEnd3);
            }
        });
        recuperationStart4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                recuperation4 =  AppUtils.getIntFromString(charSequence.toString());

            }

            @Override
            public void afterTextChanged(Editable editable) {
                setFormattedText(editable, recuperationStart4);


            }
        });
        recuperationEnd4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                recuperationend4 =  AppUtils.getIntFromString(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
                setFormattedText(editable, recuperationEnd4);
            }
        });
        // Section reading watchers feed energy1..4 from the start fields and energy1end..4end from
        // the end fields.
        section1start.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                energy1 =  AppUtils.getIntFromString(charSequence.toString());

            }

            @Override
            public void afterTextChanged(Editable editable) {
                setFormattedText(editable, section1start);
                }

        });
        section2start.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                energy2 =  AppUtils.getIntFromString(charSequence.toString());

            }

            @Override
            public void afterTextChanged(Editable editable) {
                setFormattedText(editable, section2start);
            }
        });
        section3start.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                energy3 =  AppUtils.getIntFromString(charSequence.toString());

            }

            @Override
            public void afterTextChanged(Editable editable) {
                setFormattedText(editable, section3start);

            }
        });
        section4start.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                energy4 =  AppUtils.getIntFromString(charSequence.toString());

            }

            @Override
            public void afterTextChanged(Editable editable) {
                setFormattedText(editable, section4start);

            }
        });
        section1end.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                energy1end =  AppUtils.getIntFromString(charSequence.toString());

            }

            @Override
            public void afterTextChanged(Editable editable) {
                setFormattedText(editable, section1end);

            }
        });
        section2end.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                energy2end =  AppUtils.getIntFromString(charSequence.toString());

            }

            @Override
            public void afterTextChanged(Editable editable) {
                setFormattedText(editable, section2end);


            }
        });
        section3end.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                energy3end =  AppUtils.getIntFromString(charSequence.toString());

            }

            @Override
            public void afterTextChanged(Editable editable) {
                setFormattedText(editable, section3end);


            }
        });
        section4end.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                energy4end =  AppUtils.getIntFromString(charSequence.toString());

            }

            @Override
            public void afterTextChanged(Editable editable) {
                setFormattedText(editable, section4end);


            }
        });
            // The coefficient is normalised in onTextChanged, not afterTextChanged. Each setText
            // re-enters this method, and the nested call parses the final text before the outer
            // call resumes.
            error.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (error.getText() != null) {
                        // Text that does not start with 0 gets a "0." prefix, so typing "9" yields
                        // "0.9".
                        if (error.getText().length()>0 & !error.getText().toString().startsWith("0")){
                            error.setText(String.format("0.%s", error.getText().toString()));
                            error.setSelection(error.getText().length());
                        }else if(error.getText().length()>1 && error.getText().toString().charAt(1)!='.'){
                            StringBuilder builder = new StringBuilder(error.getText().toString());
                            builder.insert(1, '.');
                            error.setText(builder.toString());
                            error.setSelection(error.getText().length());
                        }else if (error.getText().length()>2){
                            StringBuilder builder = new StringBuilder(error.getText().toString());
                            for (int i = 2; i< builder.length();i++){
                                if (builder.charAt(i)=='.'){
                                    builder.deleteCharAt(i);
                                    error.setText(builder.toString());
                                    error.setSelection(error.getText().length());
                                    break;
                                }
                            }
                        }
                    }

                    // Empty text or anything else Double cannot parse sets er to 0, the value
                    // calculate reads as no coefficient; "0." also parses to 0.0.
                    try {
                        er = Double.parseDouble(s.toString());
                    } catch (NumberFormatException e) {
                        er = 0;
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }

            });
        // Restores from arguments. The coefficient is set before the readings, and
        // setSectionsAmount runs after them so that rows above the stored count are cleared before
        // calculate reads the text.
        if(getArguments()!=null){
            // error_state 0 means the switch is checked, which means no coefficient: the container
            // is hidden and the field emptied, mirroring what saveData writes.
            boolean error = bundle.getInt("error_state", 0)!=0;
            if(error){
                this.error.setText(bundle.getString("energy_error"));
            }else {
                msudSwitcher.setChecked(true);
                switchErrorState(false);
            }
            // Each setText fires that field's watcher, so restored readings are re-padded to
            // zeroNumber digits.
            recuperationStart1.setText(bundle.getString("energy_start_recuperation_1"));
            recuperationStart2.setText(bundle.getString("energy_start_recuperation_2"));
            recuperationStart3.setText(bundle.getString("energy_start_recuperation_3"));
            recuperationStart4.setText(bundle.getString("energy_start_recuperation_4"));

            section1start.setText(bundle.getString("energy_start_1"));
            section2start.setText(bundle.getString("energy_start_2"));
            section3start.setText(bundle.getString("energy_start_3"));
            section4start.setText(bundle.getString("energy_start_4"));

            recuperationEnd1.setText(bundle.getString("energy_end_recuperation_1"));
            recuperationEnd2.setText(bundle.getString("energy_end_recuperation_2"));
            recuperationEnd3.setText(bundle.getString("energy_end_recuperation_3"));
            recuperationEnd4.setText(bundle.getString("energy_end_recuperation_4"));

            section1end.setText(bundle.getString("energy_end_1"));
            section2end.setText(bundle.getString("energy_end_2"));
            section3end.setText(bundle.getString("energy_end_3"));
            section4end.setText(bundle.getString("energy_end_4"));

            // This key spelling must match the one in saveData; a stored 0 falls back to the
            // preference default, as a missing key does.
            sections = bundle.getInt("setcions_amount", sectionsDefault);
            if(sections==0)sections=sectionsDefault;
            heating = bundle.getBoolean("heating", false);
            // Heating rows are filled only when the flag is set; otherwise both containers are
            // hidden and their text is left as is.
            if (heating){
                heatingStart.setText(bundle.getString("energy_heating_start"));
                heatingEnd.setText(bundle.getString("energy_heating_end"));
            }else {
                heatingStartContainer.setVisibility(View.GONE);
                heatingEndContainer.setVisibility(View.GONE);
            }
            setSectionsAmount(sections);
            calculate();
        }else {
            // Fresh form: only the row count is applied, no calculation runs, and the heating rows
            // keep the layout's visibility.
            sections = sectionsDefault;
            setSectionsAmount(sections);
        }
    }


    /**
     * Builds a pattern such as "%08d" for width 8 and applies it, so value 53 becomes "00000053";
     * values with more digits than the width are printed in full.
     */
    private String getZeroFormattedString(int zeroesNumber, int value){
        String format = String.format(Locale.getDefault(), "%%0%dd", zeroesNumber);
        return String.format(format, value);
    }

    /**
     * Keeps a reading at zeroNumber digits so that new digits shift in from the right. With
     * zeroNumber 8, typing "5" into an empty field gives "00000005". Typing "3" after it gives the
     * nine-character "000000053", which is re-padded to "00000053". Nine characters not starting
     * with 0, such as "123456789", are cut to "12345678". Text of exactly eight characters is left
     * alone, which is what ends the watcher recursion after each rewrite.
     */
    private void setFormattedText(CharSequence s, MeizuTextInputEditText src){
        // Over-long input with a leading zero is re-padded below instead of being truncated
        if (s.length()>=zeroNumber && !(s.length()>zeroNumber && s.charAt(0)=='0')){
            // In this branch a length above zeroNumber implies a non-zero first character, so the
            // inner check always holds here.
            if(s.length()>zeroNumber){
                if(s.charAt(0)!='0'){
                    src.setText(s.subSequence(0,zeroNumber));
                    src.setSelection(src.length());
                }
            }
        }else {
            // A non-zero value is padded. A value of 0 from text longer than one character
            // collapses to "0". A single character or empty text that parses to 0 is left
            // untouched, so the user can empty the field.
            int value = AppUtils.getIntFromString(s.toString());
            String formattedString = null;
            if (value!=0)formattedString = getZeroFormattedString(zeroNumber, value);
            else if (s.length()>1)formattedString ="0";
            if (formattedString!=null) {
                src.setText(formattedString);
                src.setSelection(src.length());
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.btnResult:{
                calculate();
                break;
            }

            case R.id.but_add:{
                // The pre-increment updates sections before the rows are redrawn, and the bounds
                // keep the count within 1 to 4.
                if (sections<4)setSectionsAmount(++sections);
                break;
            }
            case R.id.but_del:{
                if(sections>1)setSectionsAmount(--sections);
                break;
            }
            // performClick toggles the switch and then calls its own click listener, which lands
            // in the msud_state case below.
            case R.id.but_error_checkbox:{
                msudSwitcher.performClick();
                break;
            }
            case R.id.msud_state:{
                // The switch has already toggled when its listener runs, so checked means no
                // coefficient and hides the field, while unchecked shows it.
                boolean state = !msudSwitcher.isChecked();
                switchErrorState(state);
                break;
            }
        }
    }

    /**
     * false hides the container and empties the field, whose watcher then sets er to 0; true only
     * shows the container and keeps any old text.
     */
    private void switchErrorState(boolean state){
        if (state){
            errorContainer.setVisibility(View.VISIBLE);
        }else {
            errorContainer.setVisibility(View.GONE);
            error.setText("");
        }
    }


    /**
     * Re-reads all fields. Recuperation is the sum of the absolute end-minus-start of each
     * recuperation pair. Net consumption is the summed section differences minus recuperation and
     * minus the absolute heating difference. Example: section 1 from 1000 to 1500, recuperation
     * from 100 to 140 and heating from 200 to 210 give 500 - 40 - 10 = 450; with er 0.98 the shown
     * total is Calculation.round applied to 450 * 0.98, about 441.
     */
    private void calculate(){
        getDataFromText();
        // All four pairs are summed whatever the row count; setSectionsAmount clears hidden rows,
        // which keeps stale readings out of this sum.
        int recuperation = (Math.abs(recuperationend1-recuperation1))+(Math.abs(recuperationend2-recuperation2))+(Math.abs(recuperationend3-recuperation3))+(Math.abs(recuperationend4-recuperation4));
        // The heating difference is taken from the fields whatever the heating flag says.
        double heat = Math.abs(heatEnd-heatStart);
        double difference = energy1end-energy1+energy2end-energy2+energy3end-energy3+energy4end-energy4-recuperation-heat;
        // The calculation is refused when all start readings or all end readings sum to zero; the
        // total fields then keep their previous text.
        if((energy1+energy2+energy3+energy4==0)|(energy1end+energy2end+energy3end+energy4end==0)){
            tCom.setText("Не хватает данных для расчёта");
            tCom2.setText("");

        }else {
            // With a coefficient, both totals are scaled and passed to Calculation.round with 0
            // places; without one, the raw values are shown.
            if (er != 0) {
                totalEnergy.setText(format.format(Calculation.round(difference * er, 0)));
                totalRecuperation.setText(format.format(Calculation.round(recuperation * er, 0)));
            } else {
                totalEnergy.setText(format.format(difference));
                totalRecuperation.setText(String.valueOf(recuperation));
            }

            String comment = "";
            String withError = "";
            List<Object> commentArgs = new ArrayList<>();
            List<Object> withErrorArgs = new ArrayList<>();

            // An unchecked switch means a coefficient is in use, so tCom gets an unscaled header
            // and tCom2 a scaled one.
            if (!msudSwitcher.isChecked()){
                comment += "Без погрешности:";
                withError +="С погрешностью:";
            }
            // One line per visible row: tCom lists the raw end-minus-start through %d, and tCom2
            // lists the same difference times er, rounded and formatted, through %s. Each
            // specifier appended needs its argument added in the same step, or the format call
            // gets too few arguments.
            if(sections>0) {
                comment += "\ncекция 1: %d";
                commentArgs.add(energy1end - energy1);
                withError +=" \nсекция 1: %s";
                withErrorArgs.add(format.format(Calculation.round(er * (energy1end - energy1), 0)));
            }
            if(sections>1) {
                comment += " , \nсекция 2: %d";
                commentArgs.add(energy2end - energy2);
                withError +=" \nсекция 2: %s";
                withErrorArgs.add(format.format(Calculation.round(er * (energy2end - energy2), 0)));
            }
            if(sections>2) {
                comment += " , \nсекция 3: %d";
                commentArgs.add(energy3end - energy3);
                withError +=" \nсекция 3: %s";
                withErrorArgs.add(format.format(Calculation.round(er * (energy3end - energy3), 0)));
            }
            if(sections>3) {
                comment += " , \nсекция 4: %d";
                commentArgs.add(energy4end - energy4);
                withError +=" \nсекция 4: %s";
                withErrorArgs.add(format.format(Calculation.round(er * (energy4end - energy4), 0)));
            }
            // The recuperation line appears in the breakdown only when a coefficient is set, while
            // the recuperation total above is always shown.
            if (er != 0) {
                comment += " , \nрекуперация: %d";
                commentArgs.add(recuperation);
            }
            // The heating line shows the signed difference, not the absolute value subtracted from
            // the total.
            if(heating){
                comment += ", \nотопление: %s";
                commentArgs.add(heatEnd-heatStart);
            }
            // tCom is formatted with the default locale. commentArgs holds Integer values for the %d
            // specifiers and a String or Integer value for %s.
            tCom.setText(String.format(Locale.getDefault(), comment, commentArgs.toArray()));
            // tCom2 is filled only while the switch is unchecked; otherwise it is cleared so that
            // an old scaled breakdown does not remain.
            if (!msudSwitcher.isChecked()) tCom2.setText(String.format(withError,withErrorArgs.toArray()));
            else tCom2.setText("");
        }
    }

    /**
     * The save item triggers saveData; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            saveData();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing unless a host listener is attached. Otherwise it writes the current text of
     * every field under fixed keys into the working bundle, adds the row count and the switch
     * state, and hands the bundle to the host. The keys here must match those read in
     * onActivityCreated.
     */
    public void saveData()
    {
        if (mListener!=null) {
            getDataFromText();
            bundle.putString("energy_error", AppUtils.getTextFromEditable(error.getText()));
            bundle.putString("energy_start_1", AppUtils.getTextFromEditable(section1start.getText()));
            bundle.putString("energy_start_2", AppUtils.getTextFromEditable(section2start.getText()));
            bundle.putString("energy_start_3", AppUtils.getTextFromEditable(section3start.getText()));
            bundle.putString("energy_start_4", AppUtils.getTextFromEditable(section4start.getText()));
            bundle.putString("energy_heating_start", AppUtils.getTextFromEditable(heatingStart.getText()));
            bundle.putString("energy_start_recuperation_1", AppUtils.getTextFromEditable(recuperationStart1.getText()));
            bundle.putString("energy_start_recuperation_2", AppUtils.getTextFromEditable(recuperationStart2.getText()));
            bundle.putString("energy_start_recuperation_3", AppUtils.getTextFromEditable(recuperationStart3.getText()));
            bundle.putString("energy_start_recuperation_4", AppUtils.getTextFromEditable(recuperationStart4.getText()));
            bundle.putString("energy_end_1", AppUtils.getTextFromEditable(section1end.getText()));
            bundle.putString("energy_end_2", AppUtils.getTextFromEditable(section2end.getText()));
            bundle.putString("energy_end_3", AppUtils.getTextFromEditable(section3end.getText()));
            bundle.putString("energy_end_4", AppUtils.getTextFromEditable(section4end.getText()));
            bundle.putString("energy_heating_end", AppUtils.getTextFromEditable(heatingEnd.getText()));
            bundle.putString("energy_end_recuperation_1", AppUtils.getTextFromEditable(recuperationEnd1.getText()));
            bundle.putString("energy_end_recuperation_2", AppUtils.getTextFromEditable(recuperationEnd2.getText()));
            bundle.putString("energy_end_recuperation_3", AppUtils.getTextFromEditable(recuperationEnd3.getText()));
            bundle.putString("energy_end_recuperation_4", AppUtils.getTextFromEditable(recuperationEnd4.getText()));
            // fuel_range_fact receives the displayed total text, which is the scaled value if a
            // coefficient was in use at the last calculate.
            bundle.putString("fuel_range_fact", AppUtils.getTextFromEditable(totalEnergy.getText()));
            bundle.putInt("setcions_amount", sections);
            // A checked switch is stored as 0 and restored as checked; 1 makes the restore put the
            // coefficient text back.
            int msud = msudSwitcher.isChecked() ? 0 : 1;
            bundle.putInt("error_state", msud);
            mListener.onFragmentInteraction(bundle);
        }
    }

    /**
     * Overwrites every cached value from the current text, so calculate and saveData do not depend
     * on the watchers having run. The coefficient is re-read here too, replacing the value parsed
     * by its watcher.
     */
    private void getDataFromText(){
        er = AppUtils.getDoubleValueFromTextField(error.getText());

        energy1 = AppUtils.getIntValueFromTextField(section1start.getText());
        energy1end = AppUtils.getIntValueFromTextField(section1end.getText());
        energy2 = AppUtils.getIntValueFromTextField(section2start.getText());
        energy2end = AppUtils.getIntValueFromTextField(section2end.getText());
        energy3 = AppUtils.getIntValueFromTextField(section3start.getText());
        energy3end = AppUtils.getIntValueFromTextField(section3end.getText());
        energy4 = AppUtils.getIntValueFromTextField(section4start.getText());
        energy4end = AppUtils.getIntValueFromTextField(section4end.getText());

        recuperation1 = AppUtils.getIntValueFromTextField(recuperationStart1.getText());
        recuperationend1 = AppUtils.getIntValueFromTextField(recuperationEnd1.getText());
        recuperation2 = AppUtils.getIntValueFromTextField(recuperationStart2.getText());
        recuperationend2 = AppUtils.getIntValueFromTextField(recuperationEnd2.getText());
        recuperation3 = AppUtils.getIntValueFromTextField(recuperationStart3.getText());
        recuperationend3 = AppUtils.getIntValueFromTextField(recuperationEnd3.getText());
        recuperation4 = AppUtils.getIntValueFromTextField(recuperationStart4.getText());
        recuperationend4 = AppUtils.getIntValueFromTextField(recuperationEnd4.getText());

        heatStart = AppUtils.getIntValueFromTextField(heatingStart.getText());
        heatEnd = AppUtils.getIntValueFromTextField(heatingEnd.getText());
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Dropping the reference turns saveData into a no-op after detach.
        super.onDetach();
        mListener = null;
    }

    /**
     * Shows rows 1 to amount, and hides and clears the text of every row above it, so calculate
     * and saveData ignore those rows. Going from 3 rows to 2 therefore discards the section 3
     * readings. Values outside 1 to 4 only update the count label.
     */
    public void setSectionsAmount(int amount){
        sectionsAmountText.setText(String.valueOf(amount));
            switch (amount) {
                case 1: {
                    section2start.getText().clear();
                    section3start.getText().clear();
                    section4start.getText().clear();
                    start2Container.setVisibility(View.GONE);
                    start3Container.setVisibility(View.GONE);
                    start4Container.setVisibility(View.GONE);

                    recuperationStart2.getText().clear();
                    recuperationStart3.getText().clear();
                    recuperationStart4.getText().clear();
                    start2RecupContainer.setVisibility(View.GONE);
                    start3RecupContainer.setVisibility(View.GONE);
                    start4RecupContainer.setVisibility(View.GONE);

                    section2end.getText().clear();
                    section3end.getText().clear();
                    section4end.getText().clear();
                    end2Container.setVisibility(View.GONE);
                    end3Container.setVisibility(View.GONE);
                    end4Container.setVisibility(View.GONE);

                    recuperationEnd2.getText().clear();
                    recuperationEnd3.getText().clear();
                    recuperationEnd4.getText().clear();
                    end2RecupContainer.setVisibility(View.GONE);
                    end3RecupContainer.setVisibility(View.GONE);
                    end4RecupContainer.setVisibility(View.GONE);

                    // With one section the recuperation labels fade out and only then become GONE,
                    // over 300 ms for the start label and 100 ms for the end label.
                    recupStartLabel.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            recupStartLabel.setVisibility(View.GONE);
                        }
                    });
                    recupEndLabel.animate().alpha(0f).setDuration(100).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            recupEndLabel.setVisibility(View.GONE);
                        }
                    });

                    break;
                }
                case 2: {
                    start2Container.setVisibility(View.VISIBLE);
                    section3start.getText().clear();
                    section4start.getText().clear();

                    start3Container.setVisibility(View.GONE);
                    start4Container.setVisibility(View.GONE);

                    start2RecupContainer.setVisibility(View.VISIBLE);
                    recuperationStart3.getText().clear();
                    recuperationStart4.getText().clear();

                    start3RecupContainer.setVisibility(View.GONE);
                    start4RecupContainer.setVisibility(View.GONE);


                    end2Container.setVisibility(View.VISIBLE);
                    section3end.getText().clear();
                    section4end.getText().clear();

                    end3Container.setVisibility(View.GONE);
                    end4Container.setVisibility(View.GONE);

                    end2RecupContainer.setVisibility(View.VISIBLE);
                    recuperationEnd3.getText().clear();
                    recuperationEnd4.getText().clear();

                    end3RecupContainer.setVisibility(View.GONE);
                    end4RecupContainer.setVisibility(View.GONE);
                    recupStartLabel.clearAnimation();
                    recupEndLabel.clearAnimation();
                    // With two sections the labels fade back in, and each becomes VISIBLE once its
                    // animation ends.
                    recupStartLabel.animate().alpha(1f).setDuration(100).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            recupStartLabel.setVisibility(View.VISIBLE);
                        }
                    });
                    recupEndLabel.animate().alpha(1f).setDuration(100).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            recupEndLabel.setVisibility(View.VISIBLE);
                        }
                    });
                    break;
                }
                case 3: {
                    start2Container.setVisibility(View.VISIBLE);
                    start3Container.setVisibility(View.VISIBLE);
                    section4start.getText().clear();
                    start4Container.setVisibility(View.GONE);

                    start2RecupContainer.setVisibility(View.VISIBLE);
                    start3RecupContainer.setVisibility(View.VISIBLE);
                    recuperationStart4.getText().clear();
                    start4RecupContainer.setVisibility(View.GONE);

                    end2Container.setVisibility(View.VISIBLE);
                    end3Container.setVisibility(View.VISIBLE);
                    section4end.getText().clear();
                    end4Container.setVisibility(View.GONE);

                    end2RecupContainer.setVisibility(View.VISIBLE);
                    end3RecupContainer.setVisibility(View.VISIBLE);
                    recuperationEnd4.getText().clear();
                    end4RecupContainer.setVisibility(View.GONE);
                    // Three and four sections set the labels visible directly, without animating
                    // alpha.
                    recupStartLabel.setVisibility(View.VISIBLE);
                    recupEndLabel.setVisibility(View.VISIBLE);
                    break;
                }
                case 4: {
                    start2Container.setVisibility(View.VISIBLE);
                    start3Container.setVisibility(View.VISIBLE);
                    start4Container.setVisibility(View.VISIBLE);
                    start2RecupContainer.setVisibility(View.VISIBLE);
                    start3RecupContainer.setVisibility(View.VISIBLE);
                    start4RecupContainer.setVisibility(View.VISIBLE);
                    end2Container.setVisibility(View.VISIBLE);
                    end3Container.setVisibility(View.VISIBLE);
                    end4Container.setVisibility(View.VISIBLE);
                    end2RecupContainer.setVisibility(View.VISIBLE);
                    end3RecupContainer.setVisibility(View.VISIBLE);
                    end4RecupContainer.setVisibility(View.VISIBLE);
                    recupStartLabel.setVisibility(View.VISIBLE);
                    recupEndLabel.setVisibility(View.VISIBLE);
                }
            }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Bundle bundle);
    }
}
