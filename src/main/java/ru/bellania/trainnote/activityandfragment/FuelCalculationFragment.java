/*
 * Lets the user enter fuel readings for up to four sections (A to D) at the start, at the end and
 * for equipment, each in litres and in kilograms, and works out the fuel used per section and in
 * total. Three density fields, one per group, drive the conversion: a litre or kg field updates
 * its partner through a shared watcher that is attached only while that field has focus, and any
 * density edit recomputes that group's whole kg column. calculate reads every field and shows a
 * per-section breakdown in litres and kg plus a total in kg. The form is refilled from the
 * arguments bundle in onActivityCreated, and the save menu item hands it back to the host activity
 * through OnFragmentInteractionListener.
 */
package ru.bellania.trainnote.activityandfragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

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
 * Acts as its own listener for the three buttons, the focus of every reading field and the
 * equipment switch, and dispatches on view id in onClick, onFocusChange and onCheckedChanged.
 */
public class FuelCalculationFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Host activity, set in onAttach and cleared in onDetach; saveData does nothing while it is
     * null.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Each section A–D has a litre field and a kg partner for start, end and equipment; the three
     * plot fields hold each group's density and are normalised by setPlot on every edit.
     */
    private MeizuTextInputEditText plotStart,
            plotEnd,
            plotEquip,
            sectionAstart,
            sectionAstartkg,
            sectionAequip,
            sectionAequipkg,
            sectionBequip,
            sectionBequipkg,
            sectionCequip,
            sectionCequipkg,
            sectionDequip,
            sectionDequipkg,
            sectionAend,
            sectionAendkg,
            sectionBstart,
            sectionBstartkg,
            sectionBend,
            sectionBendkg,
            sectionCstart,
            sectionCstartkg,
            sectionCend,
            sectionCendkg,
            sectionDstart,
            sectionDstartkg,
            sectionDend,
            sectionDendkg;
    private Switch equipSwitcher;
    private TextView result, sectionsAmountText, tCom, tCom2;
    private LinearLayout sectionBstartContainer, sectionCstartContainer, sectionDstartContainer,
            sectionBendContainer, sectionCendContainer, sectionDendContainer,
            sectionBequipContainer, sectionCequipContainer, sectionDequipContainer,
            equipContainer;
    /**
     * Parsed from the three plot fields on every edit; the fill*KgFields methods multiply by
     * these, while the two shared watchers read the plot text directly.
     */
    private double densityStart, densityEnd, densityEquip;
    /**
     * Shared by all litre fields and by all kg fields respectively; onFocusChange attaches one to
     * a field only while it is focused, and each watcher finds its field by comparing Editable
     * identity.
     */
    private TextWatcher fuelWatcher, kgWatcher;
    /**
     * sections is kept within 1..4 by onClick; equipVisibility is 1 while the equipment switch is
     * on and 0 otherwise, and both go into the saved bundle.
     */
    private int sections = 1, equipVisibility = 0;
    /**
     * The "0.#" pattern prints at most one decimal and drops a trailing zero, so 850.0 becomes
     * "850" and 12.34 becomes "12.3".
     */
    private NumberFormat format;

    /**
     * Target of saveData; onCreate replaces it with the arguments bundle when there is one, so an
     * empty Bundle is created here to give saveData a target without arguments.
     */
    private Bundle bundle;

    public FuelCalculationFragment() {
        // Required empty public constructor
        format = new DecimalFormat("0.#");
        bundle = new Bundle();
    }

    /**
     * The given bundle becomes the fragment's arguments; onCreate adopts it and onActivityCreated
     * refills the form from its keys.
     */
    public static FuelCalculationFragment newInstance(Bundle bundle) {
        FuelCalculationFragment fragment = new FuelCalculationFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for this fragment's onOptionsItemSelected to receive the save action.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            bundle = getArguments();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_fuel_calculation, container, false);

        // Only view lookups and the click and switch listeners are set up here; the text watchers
        // and focus listeners are added in onActivityCreated.
        plotStart = view.findViewById(R.id.plotStart);
        plotEnd = view.findViewById(R.id.plotEnd);
        plotEquip = view.findViewById(R.id.plotEquip);
        sectionAstart = view.findViewById(R.id.fuelAst);
        sectionAstartkg = view.findViewById(R.id.fuelAstkg);
        sectionAequip = view.findViewById(R.id.fuelAEquip);
        sectionAequipkg = view.findViewById(R.id.fuelAEquipkg);
        sectionBequip = view.findViewById(R.id.fuelBEquip);
        sectionBequipkg = view.findViewById(R.id.fuelBEquipkg);
        sectionCequip = view.findViewById(R.id.fuelCEquip);
        sectionCequipkg = view.findViewById(R.id.fuelCEquipkg);
        sectionDequip = view.findViewById(R.id.fuelDEquip);
        sectionDequipkg = view.findViewById(R.id.fuelDEquipkg);
        sectionAend = view.findViewById(R.id.fuelAend);
        sectionAendkg = view.findViewById(R.id.fuelAendkg);
        sectionBstart = view.findViewById(R.id.fuelBst);
        sectionBstartkg = view.findViewById(R.id.fuelBstkg);
        sectionBend = view.findViewById(R.id.fuelBend);
        sectionBendkg = view.findViewById(R.id.fuelBendkg);
        sectionCstart = view.findViewById(R.id.fuelCst);
        sectionCstartkg = view.findViewById(R.id.fuelCstkg);
        sectionCend = view.findViewById(R.id.fuelCend);
        sectionCendkg = view.findViewById(R.id.fuelCendkg);
        sectionDstart = view.findViewById(R.id.fuelDst);
        sectionDstartkg = view.findViewById(R.id.fuelDstkg);
        sectionDend = view.findViewById(R.id.fuelDend);
        sectionDendkg = view.findViewById(R.id.fuelDendkg);

        equipSwitcher = view.findViewById(R.id.equipSwitch);
        result = view.findViewById(R.id.edResult);
        tCom = view.findViewById(R.id.tCom);
        tCom2 = view.findViewById(R.id.tCom2);
        sectionsAmountText = view.findViewById(R.id.textSectionAmount);

        sectionBstartContainer = view.findViewById(R.id.sectionBstartContainer);
        sectionCstartContainer = view.findViewById(R.id.sectionCstartContainer);
        sectionDstartContainer = view.findViewById(R.id.sectionDstartContainer);
        sectionBendContainer = view.findViewById(R.id.sectionBendContainer);
        sectionCendContainer = view.findViewById(R.id.sectionCendContainer);
        sectionDendContainer = view.findViewById(R.id.sectionDendContainer);
        sectionBequipContainer = view.findViewById(R.id.sectionBEquipContainer);
        sectionCequipContainer = view.findViewById(R.id.sectionCEquipContainer);
        sectionDequipContainer = view.findViewById(R.id.sectionDEquipContainer);
        equipContainer = view.findViewById(R.id.equipContainer);

        Button btnResult = view.findViewById(R.id.btnResult);
        ImageButton but_add = view.findViewById(R.id.but_add);
        ImageButton but_del = view.findViewById(R.id.but_del);

        btnResult.setOnClickListener(this);
        but_add.setOnClickListener(this);
        but_del.setOnClickListener(this);

        equipSwitcher.setOnCheckedChangeListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Converts the edited kg value into litres with its group's density and writes the result
        // into the partner litre field; for example 850 kg with plotStart "0.85" puts "1000" into
        // sectionAstart. The partner is not focused, so fuelWatcher is not attached to it and the
        // write does not convert back.
        kgWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Read as a whole number; a field that is neither start nor end nor equipment kg
                // falls through every branch and changes nothing.
                int kg = getFuelFromField(s);

                // Identity comparison works because each EditText keeps returning the same
                // Editable that the watcher receives.
                if (s == sectionAstartkg.getEditableText()) {
                    sectionAstart.setText(getFuelFromKg(kg, plotStart));
                } else if (s == sectionBstartkg.getEditableText()) {
                    sectionBstart.setText(getFuelFromKg(kg, plotStart));
                } else if (s == sectionCstartkg.getEditableText()) {
                    sectionCstart.setText(getFuelFromKg(kg, plotStart));
                } else if (s == sectionDstartkg.getEditableText()) {
                    sectionDstart.setText(getFuelFromKg(kg, plotStart));
                } else if (s == sectionAendkg.getEditableText()) {
                    sectionAend.setText(getFuelFromKg(kg, plotEnd));
                } else if (s == sectionBendkg.getEditableText()) {
                    sectionBend.setText(getFuelFromKg(kg, plotEnd));
                } else if (s == sectionCendkg.getEditableText()) {
                    sectionCend.setText(getFuelFromKg(kg, plotEnd));
                } else if (s == sectionDendkg.getEditableText()) {
                    sectionDend.setText(getFuelFromKg(kg, plotEnd));
                } else if (s == sectionAequipkg.getEditableText()) {
                    sectionAequip.setText(getFuelFromKg(kg, plotEquip));
                } else if (s == sectionBequipkg.getEditableText()) {
                    sectionBequip.setText(getFuelFromKg(kg, plotEquip));
                } else if (s == sectionCequipkg.getEditableText()) {
                    sectionCequip.setText(getFuelFromKg(kg, plotEquip));
                } else if (s == sectionDequipkg.getEditableText()) {
                    sectionDequip.setText(getFuelFromKg(kg, plotEquip));
                }
            }
        };

        // Mirror of kgWatcher: litres times the group density; for example 1000 l with plotEnd
        // "0.84" puts "840" into sectionAendkg.
        fuelWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int litres = getFuelFromField(s);

                // Start fields use plotStart, end fields plotEnd and equipment fields plotEquip,
                // matching the fill*KgFields methods.
                if (s == sectionAstart.getEditableText()) {
                    sectionAstartkg.setText(getFuelKg(litres, plotStart));
                } else if (s == sectionBstart.getEditableText()) {
                    sectionBstartkg.setText(getFuelKg(litres, plotStart));
                } else if (s == sectionCstart.getEditableText()) {
                    sectionCstartkg.setText(getFuelKg(litres, plotStart));
                } else if (s == sectionDstart.getEditableText()) {
                    sectionDstartkg.setText(getFuelKg(litres, plotStart));
                } else if (s == sectionAend.getEditableText()) {
                    sectionAendkg.setText(getFuelKg(litres, plotEnd));
                } else if (s == sectionBend.getEditableText()) {
                    sectionBendkg.setText(getFuelKg(litres, plotEnd));
                } else if (s == sectionCend.getEditableText()) {
                    sectionCendkg.setText(getFuelKg(litres, plotEnd));
                } else if (s == sectionDend.getEditableText()) {
                    sectionDendkg.setText(getFuelKg(litres, plotEnd));
                } else if (s == sectionAequip.getEditableText()) {
                    sectionAequipkg.setText(getFuelKg(litres, plotEquip));
                } else if (s == sectionBequip.getEditableText()) {
                    sectionBequipkg.setText(getFuelKg(litres, plotEquip));
                } else if (s == sectionCequip.getEditableText()) {
                    sectionCequipkg.setText(getFuelKg(litres, plotEquip));
                } else if (s == sectionDequip.getEditableText()) {
                    sectionDequipkg.setText(getFuelKg(litres, plotEquip));
                }
            }
        };

        // Losing focus here may copy the start density into an empty plotEnd; see onFocusChange.
        plotStart.setOnFocusChangeListener(this);
        // Each density watcher normalises the text and stores the parsed density while the text
        // changes, then after the edit recomputes the four kg fields of its group from their
        // litres.
        plotStart.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setPlot may call setText on this same field. That re-enters this watcher and
                // replaces the Editable, so the density is read from the field: an input of "85"
                // ends as "0.85" before it is read.
                setPlot(plotStart);
                densityStart = getPlotK(AppUtils.getTextFromEditable(plotStart.getText()));

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after onTextChanged, so densityStart already holds the value for the
                // current text.
                fillStartKgFields();
            }
        });

        plotEquip.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // setPlot may rewrite this field and so re-enter this watcher; reading the field
                // again gives the normalised text.
                setPlot(plotEquip);
                densityEquip = getPlotK(AppUtils.getTextFromEditable(plotEquip.getText()));
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Equipment kg follow the new density immediately, so a later calculate uses them.
                fillEquipKgFields();
            }
        });

        plotEnd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setPlot(plotEnd);
                densityEnd = getPlotK(AppUtils.getTextFromEditable(plotEnd.getText()));
            }

            @Override
            public void afterTextChanged(Editable s) {
                // End kg follow the new density; this also runs when onFocusChange copies
                // plotStart into plotEnd.
                fillEndKgFields();
            }
        });
        // Every litre and kg field reports its focus so that onFocusChange can attach the matching
        // watcher only while the user is editing that field.
        sectionAstartkg.setOnFocusChangeListener(this);
        sectionBstartkg.setOnFocusChangeListener(this);
        sectionCstartkg.setOnFocusChangeListener(this);
        sectionDstartkg.setOnFocusChangeListener(this);
        sectionAendkg.setOnFocusChangeListener(this);
        sectionBendkg.setOnFocusChangeListener(this);
        sectionCendkg.setOnFocusChangeListener(this);
        sectionDendkg.setOnFocusChangeListener(this);
        sectionAequip.setOnFocusChangeListener(this);
        sectionBequip.setOnFocusChangeListener(this);
        sectionCequip.setOnFocusChangeListener(this);
        sectionDequip.setOnFocusChangeListener(this);
        sectionAequipkg.setOnFocusChangeListener(this);
        sectionBequipkg.setOnFocusChangeListener(this);
        sectionCequipkg.setOnFocusChangeListener(this);
        sectionDequipkg.setOnFocusChangeListener(this);
        sectionAstart.setOnFocusChangeListener(this);
        sectionBstart.setOnFocusChangeListener(this);
        sectionCstart.setOnFocusChangeListener(this);
        sectionDstart.setOnFocusChangeListener(this);
        sectionAend.setOnFocusChangeListener(this);
        sectionBend.setOnFocusChangeListener(this);
        sectionCend.setOnFocusChangeListener(this);
        sectionDend.setOnFocusChangeListener(this);
        // Default section count from the shared preference "section_amount" (string default "1");
        // without an activity it stays 1.
        int amountOfSections = 1;
        if (getActivity() != null) {
            amountOfSections = AppUtils.getIntFromPreference(PreferenceManager.getDefaultSharedPreferences(getActivity()), "section_amount", "1");
        }
        // Restore path. The texts are set while no reading field is focused, so neither shared
        // watcher fires; the plot watchers do fire, but before the litres are in, so the kg
        // columns come out empty and are refilled explicitly below.
        if (getArguments() != null) {
            // A stored density such as "0.85" passes setPlot unchanged: it starts with "0", has
            // '.' at index 1 and no later '.'.
            plotStart.setText(bundle.getString("plot_start"));
            sectionAstart.setText(bundle.getString("fuel_start_a"));
            sectionBstart.setText(bundle.getString("fuel_start_b"));
            sectionCstart.setText(bundle.getString("fuel_start_c"));
            sectionDstart.setText(bundle.getString("fuel_start_d"));

            plotEnd.setText(bundle.getString("plot_end"));
            sectionAend.setText(bundle.getString("fuel_end_a"));
            sectionBend.setText(bundle.getString("fuel_end_b"));
            sectionCend.setText(bundle.getString("fuel_end_c"));
            sectionDend.setText(bundle.getString("fuel_end_d"));

            plotEquip.setText(bundle.getString("plot_equip"));
            sectionAequip.setText(bundle.getString("fuel_equip_a"));
            sectionBequip.setText(bundle.getString("fuel_equip_b"));
            sectionCequip.setText(bundle.getString("fuel_equip_c"));
            sectionDequip.setText(bundle.getString("fuel_equip_d"));

            // The key "setcions_amount" is the same one saveData writes; a missing key or a stored
            // 0 falls back to the preference count.
            sections = bundle.getInt("setcions_amount", amountOfSections);
            if (sections == 0) sections = amountOfSections;
            // Stored as 1 or 0 by onCheckedChanged through saveData.
            equipVisibility = bundle.getInt("equip", 0);
            if (equipVisibility > 0) {
                // performClick toggles the switch, which fires onCheckedChanged; starting from
                // unchecked, this turns equipment on and shows its block.
                equipSwitcher.performClick();
            }
            // setSectionsAmount empties the litres of hidden sections before the kg columns are
            // refilled and the result is recomputed, so a restored total matches the visible rows.
            setSectionsAmount(sections);
            fillStartKgFields();
            fillEquipKgFields();
            fillEndKgFields();
            calculate();
        } else {
            // Fresh form: only the preference count is applied, which hides the unused rows.
            sections = amountOfSections;
            setSectionsAmount(sections);
        }

    }

    /**
     * A positive value fades the equipment block in over 300 ms; any other value empties all nine
     * equipment fields, fades the block out and sets GONE only when the animation ends.
     */
    private void setEquipVisibility(int visibility) {
        if (visibility > 0) {
            // VISIBLE is set before the fade so that the fade from an earlier hide's alpha 0 can
            // be seen.
            equipContainer.setVisibility(View.VISIBLE);
            equipContainer.animate().alpha(1.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    equipContainer.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // Emptying matters because calculate reads the equipment litre and kg fields whatever
            // the switch state; otherwise hidden values would still be added to the result.
            clearText(plotEquip.getText());
            clearText(sectionAequip.getText());
            clearText(sectionBequip.getText());
            clearText(sectionCequip.getText());
            clearText(sectionDequip.getText());
            clearText(sectionAequipkg.getText());
            clearText(sectionBequipkg.getText());
            clearText(sectionCequipkg.getText());
            clearText(sectionDequipkg.getText());
            equipContainer.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    equipContainer.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Turns a density typed as digits into a 0.x decimal. Text not starting with "0" gets "0." in
     * front ("85" → "0.85"). Otherwise, text whose second character is not '.' gets one inserted
     * ("085" → "0.85"). Otherwise, the first '.' found from index 2 on is removed ("0.8." →
     * "0.8"). Each rewrite puts the cursor at the end, and through setText it re-enters the
     * caller's watcher, where the normalised text matches no case.
     */
    private void setPlot(MeizuTextInputEditText meizuTextInputEditText) {
        if (meizuTextInputEditText.getText() != null) {
            if (meizuTextInputEditText.getText().length() > 0 & !meizuTextInputEditText.getText().toString().startsWith("0")) {
                meizuTextInputEditText.setText(String.format("0.%s", meizuTextInputEditText.getText().toString()));
                meizuTextInputEditText.setSelection(meizuTextInputEditText.getText().length());
            } else if (meizuTextInputEditText.getText().length() > 1 && meizuTextInputEditText.getText().toString().charAt(1) != '.') {
                StringBuilder stringBuilder = new StringBuilder(meizuTextInputEditText.getText().toString());
                stringBuilder.insert(1, '.');
                meizuTextInputEditText.setText(stringBuilder.toString());
                meizuTextInputEditText.setSelection(meizuTextInputEditText.getText().length());
            } else if (meizuTextInputEditText.getText().length() > 2) {
                StringBuilder stringBuilder = new StringBuilder(meizuTextInputEditText.getText().toString());
                // Only one extra '.' is removed per call; the re-entered watcher handles any
                // further one.
                for (int i = 2; i < stringBuilder.length(); i++) {
                    if (stringBuilder.charAt(i) == '.') {
                        stringBuilder.deleteCharAt(i);
                        meizuTextInputEditText.setText(stringBuilder.toString());
                        meizuTextInputEditText.setSelection(meizuTextInputEditText.getText().length());
                        return;
                    }
                }
            }
        }
    }

    /**
     * Parses the normalised density text through AppUtils.
     */
    private double getPlotK(String plot) {
        return AppUtils.getDoubleValueFromString(plot);
    }

    /**
     * Recomputes the end kg fields from their litres with the end density densityEnd. The same
     * pattern holds for the equipment fields (densityEquip) and the start fields (densityStart).
     */
    private void fillEndKgFields() {
        sectionAendkg.setText(getFuelKg(getFuelFromField(sectionAend.getText()), densityEnd));
        sectionBendkg.setText(getFuelKg(getFuelFromField(sectionBend.getText()), densityEnd));
        sectionCendkg.setText(getFuelKg(getFuelFromField(sectionCend.getText()), densityEnd));
        sectionDendkg.setText(getFuelKg(getFuelFromField(sectionDend.getText()), densityEnd));
    }

    private void fillEquipKgFields() {
        sectionAequipkg.setText(getFuelKg(getFuelFromField(sectionAequip.getText()), densityEquip));
        sectionBequipkg.setText(getFuelKg(getFuelFromField(sectionBequip.getText()), densityEquip));
        sectionCequipkg.setText(getFuelKg(getFuelFromField(sectionCequip.getText()), densityEquip));
        sectionDequipkg.setText(getFuelKg(getFuelFromField(sectionDequip.getText()), densityEquip));
    }

    private void fillStartKgFields() {
        sectionAstartkg.setText(getFuelKg(getFuelFromField(sectionAstart.getText()), densityStart));
        sectionBstartkg.setText(getFuelKg(getFuelFromField(sectionBstart.getText()), densityStart));
        sectionCstartkg.setText(getFuelKg(getFuelFromField(sectionCstart.getText()), densityStart));
        sectionDstartkg.setText(getFuelKg(getFuelFromField(sectionDstart.getText()), densityStart));
    }

    /**
     * Handles plotStart and all 24 reading fields; any other view id is ignored.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.plotStart:
                // Because | binds tighter than &&, this copies plotStart into plotEnd only when
                // plotStart loses focus and plotEnd is empty or "0"; setting plotEnd runs its
                // watcher, which refills the end kg column.
                if (!hasFocus && AppUtils.getTextFromEditable(plotEnd.getText()).isEmpty() | AppUtils.getTextFromEditable(plotEnd.getText()).equals("0")) {
                    plotEnd.setText(AppUtils.getTextFromEditable(plotStart.getText()));
                }
                break;

            case R.id.fuelAEquipkg:
            case R.id.fuelAendkg:
            case R.id.fuelAstkg:
            case R.id.fuelBEquipkg:
            case R.id.fuelBendkg:
            case R.id.fuelBstkg:
            case R.id.fuelCEquipkg:
            case R.id.fuelCendkg:
            case R.id.fuelCstkg:
            case R.id.fuelDEquipkg:
            case R.id.fuelDendkg:
            case R.id.fuelDstkg:
                // Attaching only on focus keeps kgWatcher off the kg field that fuelWatcher writes
                // into, and the reverse below, so a conversion never bounces back into its source
                // field.
                if (hasFocus) {
                    ((MeizuTextInputEditText) v).addTextChangedListener(kgWatcher);
                } else {
                    ((MeizuTextInputEditText) v).removeTextChangedListener(kgWatcher);
                }
                break;

            case R.id.fuelAEquip:
            case R.id.fuelAend:
            case R.id.fuelAst:
            case R.id.fuelBEquip:
            case R.id.fuelBend:
            case R.id.fuelBst:
            case R.id.fuelCEquip:
            case R.id.fuelCend:
            case R.id.fuelCst:
            case R.id.fuelDEquip:
            case R.id.fuelDend:
            case R.id.fuelDst:
                if (hasFocus) {
                    ((MeizuTextInputEditText) v).addTextChangedListener(fuelWatcher);
                } else {
                    ((MeizuTextInputEditText) v).removeTextChangedListener(fuelWatcher);
                }
                break;
        }
    }

    /**
     * Litres and kg are both handled as whole numbers here.
     */
    private int getFuelFromField(Editable str) {
        return AppUtils.getIntValueFromTextField(str);
    }

    /**
     * Reads the density from the plot text itself; an empty plot gives "0" whatever the fuel
     * value.
     */
    private String getFuelKg(int fuel, EditText plot) {
        if (plot != null) {
            String plotText = plot.getText().toString();
            if (!plotText.isEmpty()) {
                return getFuelKg(fuel, AppUtils.getDoubleValueFromString(plotText));
            }
        }
        return "0";
    }

    /**
     * Multiplies, passes the product to Calculation.round with 0 and formats it with "0.#"; for
     * example 400 × 0.84 gives "336".
     */
    private String getFuelKg(int fuel, double k) {
        return format.format(Calculation.round(fuel * k, 0));
    }

    /**
     * Converts kg to litres by multiplying by the reciprocal density: 850 with "0.85" gives 850 ×
     * (1 / 0.85) = 1000. Empty plot text gives "0".
     */
    private String getFuelFromKg(int kg, EditText plot) {
        if (plot != null) {
            String plotText = plot.getText().toString();
            if (!plotText.isEmpty()) {
                return getFuelKg(kg, 1 / Double.parseDouble(plotText));
            }
        }
        return "0";
    }


    @Override
    public void onClick(View v) {
        // btnResult recomputes; but_add and but_del step sections within 1..4, and each change
        // redraws the rows through setSectionsAmount.
        switch (v.getId()) {
            case R.id.btnResult:
                calculate();
                break;
            case R.id.but_add:
                if (sections < 4) {
                    sections++;
                    setSectionsAmount(sections);
                }
                break;
            case R.id.but_del:
                if (sections > 1) {
                    sections--;
                    setSectionsAmount(sections);
                }
                break;
        }
    }

    /**
     * Reads every kg and litre field, treating an empty field as 0, and shows a result only when
     * both the start and end kg totals are nonzero.
     */
    private void calculate() {
        double kgSaS, kgSeS, kgSbS, kgSeB, kgScS, kgSeC, kgSdS, kgSeD,
                kgLaEq, kgLbEq, kgLcEq, kgLdEq;
        kgSaS = kgSeS = kgSbS = kgSeB = kgScS = kgSeC = kgSdS = kgSeD =
                kgLdEq = kgLaEq = kgLbEq = kgLcEq = 0;
        int lSaS, lEaS, lSbS, lEbS, lScS, lEcS, lSdS, lEdS, lLaEq, lLbEq, lLcEq, lLdEq;
        lSaS = lEaS = lSbS = lEbS = lScS = lEcS = lSdS = lEdS = lLaEq = lLbEq = lLcEq = lLdEq = 0;

        // All four sections are read whatever the section count; rows hidden by setSectionsAmount
        // had their litres emptied and their kg recomputed from them.
        if (!AppUtils.getTextFromEditable(sectionAstartkg.getText()).isEmpty()) {
            kgSaS = AppUtils.getDoubleValueFromTextField(sectionAstartkg.getText());
        }
        if (!AppUtils.getTextFromEditable(sectionAendkg.getText()).isEmpty()) {
            kgSeS = AppUtils.getDoubleValueFromTextField(sectionAendkg.getText());
        }

        if (!AppUtils.getTextFromEditable(sectionBstartkg.getText()).isEmpty()) {
            kgSbS = AppUtils.getDoubleValueFromTextField(sectionBstartkg.getText());
        }

        if (!AppUtils.getTextFromEditable(sectionBendkg.getText()).isEmpty()) {
            kgSeB = AppUtils.getDoubleValueFromTextField(sectionBendkg.getText());
        }

        if (!AppUtils.getTextFromEditable(sectionCstartkg.getText()).isEmpty()) {
            kgScS = AppUtils.getDoubleValueFromTextField(sectionCstartkg.getText());
        }

        if (!AppUtils.getTextFromEditable(sectionCendkg.getText()).isEmpty()) {
            kgSeC = AppUtils.getDoubleValueFromTextField(sectionCendkg.getText());
        }

        if (!AppUtils.getTextFromEditable(sectionDstartkg.getText()).isEmpty()) {
            kgSdS = AppUtils.getDoubleValueFromTextField(sectionDstartkg.getText());
        }

        if (!AppUtils.getTextFromEditable(sectionDendkg.getText()).isEmpty()) {
            kgSeD = AppUtils.getDoubleValueFromTextField(sectionDendkg.getText());
        }

        if (!AppUtils.getTextFromEditable(sectionAequipkg.getText()).isEmpty()) {
            kgLaEq = AppUtils.getDoubleValueFromTextField(sectionAequipkg.getText());
        }

        if (!AppUtils.getTextFromEditable(sectionBequipkg.getText()).isEmpty()) {
            kgLbEq = AppUtils.getDoubleValueFromTextField(sectionBequipkg.getText());
        }

        if (!AppUtils.getTextFromEditable(sectionCequipkg.getText()).isEmpty()) {
            kgLcEq = AppUtils.getDoubleValueFromTextField(sectionCequipkg.getText());
        }
        if (!AppUtils.getTextFromEditable(sectionDequipkg.getText()).isEmpty()) {
            kgLdEq = AppUtils.getDoubleValueFromTextField(sectionDequipkg.getText());
        }


        if (!AppUtils.getTextFromEditable(sectionAequip.getText()).isEmpty()) {
            lLaEq = AppUtils.getIntValueFromTextField(sectionAequip.getText());
        }

        if (!AppUtils.getTextFromEditable(sectionBequip.getText()).isEmpty()) {
            lLbEq = AppUtils.getIntValueFromTextField(sectionBequip.getText());
        }

        if (!AppUtils.getTextFromEditable(sectionCequip.getText()).isEmpty()) {
            lLcEq = AppUtils.getIntValueFromTextField(sectionCequip.getText());
        }
        if (!AppUtils.getTextFromEditable(sectionDequip.getText()).isEmpty()) {
            lLdEq = AppUtils.getIntValueFromTextField(sectionDequip.getText());
        }

        if (!AppUtils.getTextFromEditable(sectionAstart.getText()).isEmpty()) {
            lSaS = AppUtils.getIntValueFromTextField(sectionAstart.getText());
        }
        if (!AppUtils.getTextFromEditable(sectionAend.getText()).isEmpty()) {
            lEaS = AppUtils.getIntValueFromTextField(sectionAend.getText());
        }

        if (!AppUtils.getTextFromEditable(sectionBstart.getText()).isEmpty()) {
            lSbS = AppUtils.getIntValueFromTextField(sectionBstart.getText());
        }

        if (!AppUtils.getTextFromEditable(sectionBend.getText()).isEmpty()) {
            lEbS = AppUtils.getIntValueFromTextField(sectionBend.getText());

        }

        if (!AppUtils.getTextFromEditable(sectionCstart.getText()).isEmpty()) {
            lScS = AppUtils.getIntValueFromTextField(sectionCstart.getText());
        }

        if (!AppUtils.getTextFromEditable(sectionCend.getText()).isEmpty()) {
            lEcS = AppUtils.getIntValueFromTextField(sectionCend.getText());
        }

        if (!AppUtils.getTextFromEditable(sectionDstart.getText()).isEmpty()) {
            lSdS = AppUtils.getIntValueFromTextField(sectionDstart.getText());
        }

        if (!AppUtils.getTextFromEditable(sectionDend.getText()).isEmpty()) {
            lEdS = AppUtils.getIntValueFromTextField(sectionDend.getText());
        }
//формулы
        double totalKgStart = kgSaS + kgSbS + kgScS + kgSdS;
        // The totals run over all four sections, while the breakdown text lists only the shown
        // sections.
        double totalKgEnd = kgSeS + kgSeB + kgSeC + kgSeD;
        double totalKgEquip = kgLaEq + kgLbEq + kgLcEq + kgLdEq;
        // The equipment total alone is not enough; both start and end readings must be present.
        boolean hasReadings = totalKgStart != 0;
        hasReadings &= totalKgEnd != 0;
        if (hasReadings) {
            String formatTextLiters = "В литрах:";
            List<Integer> listLiters = new ArrayList<>();
            String formatTextKg = "В килограммах:";
            List<String> listKg = new ArrayList<>();
            // One line per shown section: start minus end plus equipment, in litres through %d and
            // in kg as a formatted string. For a single section with a start of 1000 l at 0.85
            // (850 kg), an end of 400 l at 0.84 (336 kg) and equipment of 100 l at 0.83 (83 kg),
            // this gives 700 l and 597 kg.
            if (sections > 0) {
                formatTextLiters = formatTextLiters.concat("\nc\u0435\u043a\u0446\u0438\u044f А: %d л");
                listLiters.add(lSaS - lEaS + lLaEq);
                formatTextKg = formatTextKg.concat("\nсекция А: %s кг");
                listKg.add(format.format((kgSaS - kgSeS) + kgLaEq));
            }
            if (sections > 1) {
                formatTextLiters = formatTextLiters.concat(", \nсекция Б: %d л");
                listLiters.add(lSbS - lEbS + lLbEq);
                formatTextKg = formatTextKg.concat(", \nсекция Б: %s кг");
                listKg.add(format.format((kgSbS - kgSeB) + kgLbEq));
            }
            if (sections > 2) {
                formatTextLiters = formatTextLiters.concat(", \nсекция В: %d л");
                listLiters.add(lScS - lEcS + lLcEq);
                formatTextKg = formatTextKg.concat(", \nсекция В: %s кг");
                listKg.add(format.format((kgScS - kgSeC) + kgLcEq));
            }
            if (sections > 3) {
                formatTextLiters = formatTextLiters.concat(", \nсекция Г: %d л");
                listLiters.add(lSdS - lEdS + lLdEq);
                formatTextKg = formatTextKg.concat(", \nсекция Г: %s кг");
                listKg.add(format.format((kgSdS - kgSeD) + kgLdEq));
            }
            // Each list holds exactly one value per placeholder added above, in the same section
            // order.
            tCom.setText(String.format(Locale.getDefault(), formatTextLiters, listLiters.toArray()));
            tCom2.setText(String.format(formatTextKg, listKg.toArray()));
            // For the one-section example above this gives 850 − 336 + 83 = "597".
            result.setText(format.format(totalKgStart - totalKgEnd + totalKgEquip));

        } else {
            // The breakdown and the total are cleared, so no earlier result is shown or saved.
            tCom.setText("Не хватает данных для расчёта");
            tCom2.setText("");
            result.setText("");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_save) {
            prepareData();
            // Writes the form into bundle and passes it to the host activity.
            saveData();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates the count label, empties the litre fields of every section above amount and hides
     * its start, end and equipment rows, and shows the rest. It then recomputes all kg columns, so
     * the kg of emptied sections follow their litres. Values outside 1..4 update only the label
     * and the kg columns.
     */
    private void setSectionsAmount(int amount) {
        sectionsAmountText.setText(String.valueOf(amount));
        switch (amount) {
            case 1:
                clearText(sectionBstart.getText());
                clearText(sectionCstart.getText());
                clearText(sectionDstart.getText());
                sectionBstartContainer.setVisibility(View.GONE);
                sectionCstartContainer.setVisibility(View.GONE);
                sectionDstartContainer.setVisibility(View.GONE);
                clearText(sectionBend.getText());
                clearText(sectionCend.getText());
                clearText(sectionDend.getText());
                sectionBendContainer.setVisibility(View.GONE);
                sectionCendContainer.setVisibility(View.GONE);
                sectionDendContainer.setVisibility(View.GONE);
                clearText(sectionBequip.getText());
                clearText(sectionCequip.getText());
                clearText(sectionDequip.getText());
                sectionBequipContainer.setVisibility(View.GONE);
                sectionCequipContainer.setVisibility(View.GONE);
                sectionDequipContainer.setVisibility(View.GONE);
                break;
            case 2:
                clearText(sectionCstart.getText());
                clearText(sectionDstart.getText());
                sectionBstartContainer.setVisibility(View.VISIBLE);
                sectionCstartContainer.setVisibility(View.GONE);
                sectionDstartContainer.setVisibility(View.GONE);
                clearText(sectionCend.getText());
                clearText(sectionDend.getText());
                sectionBendContainer.setVisibility(View.VISIBLE);
                sectionCendContainer.setVisibility(View.GONE);
                sectionDendContainer.setVisibility(View.GONE);
                clearText(sectionCequip.getText());
                clearText(sectionDequip.getText());
                sectionBequipContainer.setVisibility(View.VISIBLE);
                sectionCequipContainer.setVisibility(View.GONE);
                sectionDequipContainer.setVisibility(View.GONE);
                break;

            case 3:
                clearText(sectionDstart.getText());
                sectionBstartContainer.setVisibility(View.VISIBLE);
                sectionCstartContainer.setVisibility(View.VISIBLE);
                sectionDstartContainer.setVisibility(View.GONE);
                clearText(sectionDend.getText());
                sectionBendContainer.setVisibility(View.VISIBLE);
                sectionCendContainer.setVisibility(View.VISIBLE);
                sectionDendContainer.setVisibility(View.GONE);
                clearText(sectionDequip.getText());
                sectionBequipContainer.setVisibility(View.VISIBLE);
                sectionCequipContainer.setVisibility(View.VISIBLE);
                sectionDequipContainer.setVisibility(View.GONE);
                break;

            // All rows are shown and nothing is cleared, so values already entered are kept.
            case 4:
                sectionBstartContainer.setVisibility(View.VISIBLE);
                sectionCstartContainer.setVisibility(View.VISIBLE);
                sectionDstartContainer.setVisibility(View.VISIBLE);
                sectionBendContainer.setVisibility(View.VISIBLE);
                sectionCendContainer.setVisibility(View.VISIBLE);
                sectionDendContainer.setVisibility(View.VISIBLE);
                sectionBequipContainer.setVisibility(View.VISIBLE);
                sectionCequipContainer.setVisibility(View.VISIBLE);
                sectionDequipContainer.setVisibility(View.VISIBLE);
                break;
        }
        // Needed because the cleared litre fields had no focus, so no watcher updated their kg
        // partners.
        fillEndKgFields();
        fillStartKgFields();
        fillEquipKgFields();
    }

    /**
     * Stores the litre fields, densities, result, section count and equipment flag. The kg fields
     * are not stored because onActivityCreated rebuilds them from litres and density.
     */
    private void saveData() {
        if (mListener != null) {
            bundle.putString("plot_start", AppUtils.getTextFromEditable(plotStart.getText()));
            bundle.putString("fuel_start_a", AppUtils.getTextFromEditable(sectionAstart.getText()));
            bundle.putString("fuel_start_b", AppUtils.getTextFromEditable(sectionBstart.getText()));
            bundle.putString("fuel_start_c", AppUtils.getTextFromEditable(sectionCstart.getText()));
            bundle.putString("fuel_start_d", AppUtils.getTextFromEditable(sectionDstart.getText()));

            bundle.putString("plot_end", AppUtils.getTextFromEditable(plotEnd.getText()));
            bundle.putString("fuel_end_a", AppUtils.getTextFromEditable(sectionAend.getText()));
            bundle.putString("fuel_end_b", AppUtils.getTextFromEditable(sectionBend.getText()));
            bundle.putString("fuel_end_c", AppUtils.getTextFromEditable(sectionCend.getText()));
            bundle.putString("fuel_end_d", AppUtils.getTextFromEditable(sectionDend.getText()));

            // Whatever calculate last showed; empty after a calculation that lacked data.
            bundle.putString("fuel_range_fact", result.getText().toString());
            // The key spelling must match the one read in onActivityCreated.
            bundle.putInt("setcions_amount", sections);

            bundle.putInt("equip", equipVisibility);
            bundle.putString("plot_equip", AppUtils.getTextFromEditable(plotEquip.getText()));
            bundle.putString("fuel_equip_a", AppUtils.getTextFromEditable(sectionAequip.getText()));
            bundle.putString("fuel_equip_b", AppUtils.getTextFromEditable(sectionBequip.getText()));
            bundle.putString("fuel_equip_c", AppUtils.getTextFromEditable(sectionCequip.getText()));
            bundle.putString("fuel_equip_d", AppUtils.getTextFromEditable(sectionDequip.getText()));
            // The bundle passed is this fragment's own object, the arguments bundle when one was
            // given.
            mListener.onFragmentInteraction(bundle);
        }
    }

    private void prepareData() {

    }

    /**
     * Empties an Editable if there is one; any watcher attached to that field runs on the change.
     */
    private void clearText(Editable editable) {
        if (editable != null) {
            editable.clear();
        }
    }

    /**
     * The host must implement OnFragmentInteractionListener; any other context fails at once with
     * a RuntimeException.
     */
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
        super.onDetach();
        mListener = null;
    }

    /**
     * Only the equipment switch is handled; equipVisibility mirrors it so that saveData records
     * the state.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.equipSwitch:
                equipVisibility = isChecked ? 1 : 0;
                setEquipVisibility(isChecked ? 1 : 0);
                break;
        }
    }

    /**
     * Implemented by the host activity; it receives the filled bundle each time the save action
     * runs while the fragment is attached.
     */
    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(Bundle bundle);
    }
}
