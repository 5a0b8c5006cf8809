/*
 * Lets the user edit one cycle rule (either the primary or the secondary one, chosen by a flag),
 * an optional cargo type and a set of exception options, all stored on the host activity's user
 * object. onAttach keeps the host activity, and onCreateView restores the flag and inflates a
 * themed layout. initUI then wires the spinners, preselects them from the user's fields and calls
 * handleCycleSelection, which switches between the empty state and the cycle layout and hands off
 * to handleOptions. handleOptions shows only the option rows the resolved cycle supports and
 * resets them to Cycle defaults when the cycle changes. refresh checks the cargo choice and writes
 * the visible selections back to the user.
 */
package com.valdelia.android.view.account;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdelia.android.R;
import com.valdelia.android.model.Cycle;
import com.valdelia.android.util.DebugLog;
import com.valdelia.android.view.BaseFragment;
import com.valdelia.android.view.custom.NoDefaultSpinner;
import com.valdelia.android.view.custom.NotificationView;

import java.util.Arrays;
import java.util.List;

public class CycleFragment extends BaseFragment {

	private static final String TAG = "CycleSettingsActivity";

	/**
	 * Chooses which user fields are read and written: cycle and its exception flags when true,
	 * cycle2 and the flags ending in "2" when false.
	 */
	private boolean primaryCycle;
	private NoDefaultSpinner cargoView;
	private NoDefaultSpinner cycleView;
	private Spinner restartView;
	private Spinner restBreakView;
	private Spinner shortHaulView;
	private Spinner farmSchoolBusExceptionView;
	private Spinner wellSiteView;
	private View cargoRow;
	/**
	 * Cycle code resolved on the previous handleOptions pass. It is null until the first pass
	 * seeds it, and it is compared on each later pass to decide whether defaults should overwrite
	 * the option spinners.
	 */
	private String lastCycle;
	View cycleLayoutView;

	View optionsView;

	View clearSecondaryCycleButton;
	View restartRowView;
	View restBreakRowView;
	View shortHaulRowView;
	View farmSchoolBusExceptionRowView;
	View wellSiteRowView;
	/**
	 * Layout shown in place of the cycle header, cargo row and options whenever the cycle spinner
	 * has no selected item.
	 */
	View zeroStateView;

	/**
	 * Set in onAttach. It supplies the user object, the Context for adapters and Cycle lookups,
	 * and hideSoftInput. Every method below dereferences it, so it must be set before the view is
	 * built.
	 */
	CycleSettingsActivity parentActivity;
	NotificationView notification;

	/**
	 * Stores the flag under "primary_cycle", the same key that loadDataFromBundle reads and
	 * onSaveInstanceState writes. The Boolean is autoboxed by putSerializable and read back with
	 * getBoolean.
	 */
	static CycleFragment newInstance(boolean primaryCycle) {
		CycleFragment f = new CycleFragment();

		Bundle args = new Bundle();
		args.putSerializable("primary_cycle", primaryCycle);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		// Must run before initUI, because initUI and the visibility logic branch on primaryCycle.
		loadDataFromBundle(savedInstanceState);

		// Inflates through a MainTheme wrapper so the layout is styled by that theme whatever the
		// host activity's theme is.
		Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.MainTheme);
		LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

		View view = localInflater.inflate(R.layout.fragment_account_cycle_settings, container, false);

		// Uses parentActivity, which relies on onAttach having run earlier in the fragment
		// lifecycle.
		notification = new NotificationView(parentActivity, inflater, view);

		initUI(view);

		DebugLog.d(TAG, "onCreateView");

		return view;
	}

	/**
	 * Saved state wins over the creation arguments, so a restored fragment keeps the flag it
	 * saved. When there is no saved state, the arguments written by newInstance must be present.
	 */
	protected void loadDataFromBundle(Bundle savedInstanceState) {
		final Bundle bundle;
		if (savedInstanceState != null) {
			bundle = savedInstanceState;
		} else {
			bundle = getArguments();
		}

		this.primaryCycle = bundle.getBoolean("primary_cycle");

		DebugLog.i(TAG, "loadDateFromBundle " + ((savedInstanceState != null) ? "bundle" : "arguments") + " "
				+ bundle.toString());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only a CycleSettingsActivity host is kept; any other host is logged and parentActivity
		// stays unset.
		if (activity instanceof CycleSettingsActivity) {
			parentActivity = (CycleSettingsActivity) activity;
		} else {
			DebugLog.e(TAG, "Activity: " + activity.toString() + " is not instance of CycleActivity for Fragment: "
					+ toString());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("primary_cycle", this.primaryCycle);
		DebugLog.i(TAG, "onSaveInstanceState: " + outState);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Hides the soft keyboard each time this page becomes the visible one. This also needs
		// parentActivity to be set.
		if (isVisibleToUser) {
			parentActivity.hideSoftInput();
		}
	}

	/**
	 * Order matters here: views are found and adapters set first, then spinners are preselected
	 * from the user's stored values, and finally handleCycleSelection brings row visibility in
	 * line with those selections.
	 */
	private void initUI(final View v) {
		cycleLayoutView = v.findViewById(R.id.cycleHeaderLayout);

		zeroStateView = v.findViewById(R.id.secondaryCycleZeroStateLayout);

		clearSecondaryCycleButton = v.findViewById(R.id.clearSecondaryCycleButton);
		// Empties both the cycle and cargo spinners, then recomputes visibility. If the cycle
		// spinner then reports no selected item, the screen falls back to the empty state. This
		// button is only made visible for the secondary cycle.
		clearSecondaryCycleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				cycleView.clearSelection();
				cycleView.setSelection(-1);
				cargoView.setSelection(-1);
				handleCycleSelection(v);
			}
		});

		// CYCLE -----------------------------------------------------------------------------------------------------

		final View cycleRow = v.findViewById(R.id.cycle);
		final TextView cycleParam = (TextView) cycleRow.findViewById(R.id.param);
		cycleParam.setText(R.string.cycle_rule);
		cycleView = (NoDefaultSpinner) cycleRow.findViewById(R.id.spinner);
		// The same list backs the adapter and the indexOf lookups below, so a found index is
		// always a valid adapter position.
		List<String> cycles = Arrays.asList(getResources().getStringArray(R.array.cycle_array_name_list));
		final ArrayAdapter<String> cycleAdapter = new ArrayAdapter<String>(parentActivity,
				android.R.layout.simple_spinner_item, cycles);
		cycleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cycleView.setAdapter(cycleAdapter);
		cycleView.setPrompt(getResources().getString(R.string.select_cycle_rule));
		// Both callbacks take the full path, so any cycle change re-evaluates the cargo row as
		// well as the options.
		cycleView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				handleCycleSelection(v);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				handleCycleSelection(v);
			}
		});

		// CARGO -----------------------------------------------------------------------------------------------------

		cargoRow = v.findViewById(R.id.cargo);
		final TextView cargoParam = (TextView) cargoRow.findViewById(R.id.param);
		cargoParam.setText(R.string.cargo_type);
		cargoView = (NoDefaultSpinner) cargoRow.findViewById(R.id.spinner);
		// The cargo spinner's position is the cargo type number passed to Cycle.type and the
		// option checks. The order of R.array.cargo_array must therefore match the cargo_type
		// values used at preselection.
		final ArrayAdapter<CharSequence> cargoAdapter = ArrayAdapter.createFromResource(parentActivity,
				R.array.cargo_array, android.R.layout.simple_spinner_item);
		cargoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cargoView.setAdapter(cargoAdapter);
		cargoView.setPrompt(getResources().getString(R.string.select_cargo));
		cargoView.setSelection(-1);
		// A cargo change only re-runs handleOptions, because the cycle layout and cargo row
		// visibility depend on the cycle alone.
		cargoView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				handleOptions(v);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				handleOptions(v);
			}
		});

		// RULE OPTIONS ----------------------------------------------------------------------------------------------

		optionsView = v.findViewById(R.id.optionsLayout);

		restartRowView = v.findViewById(R.id.restart);
		final TextView restartParam = (TextView) restartRowView.findViewById(R.id.param);
		restartParam.setText(R.string.restart);
		restartView = (Spinner) restartRowView.findViewById(R.id.spinner);
		restartView.setPrompt(getResources().getString(R.string.select_restart_rule));
		final ArrayAdapter<CharSequence> restartAdapter = ArrayAdapter.createFromResource(parentActivity,
				R.array.restart_array, android.R.layout.simple_spinner_item);
		restartAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		restartView.setAdapter(restartAdapter);

		restBreakRowView = v.findViewById(R.id.restBreak);
		final TextView restBreakParam = (TextView) restBreakRowView.findViewById(R.id.param);
		restBreakParam.setText(R.string.rest_break);
		restBreakView = (Spinner) restBreakRowView.findViewById(R.id.spinner);
		restBreakView.setPrompt(getResources().getString(R.string.select_rest_break_rule));
		final ArrayAdapter<CharSequence> restBreakAdapter = ArrayAdapter.createFromResource(parentActivity,
				R.array.rest_break_array, android.R.layout.simple_spinner_item);
		restBreakAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		restBreakView.setAdapter(restBreakAdapter);

		shortHaulRowView = v.findViewById(R.id.shortHaulException);
		final TextView shortHaulParam = (TextView) shortHaulRowView.findViewById(R.id.param);
		shortHaulParam.setText(R.string.short_haul);
		shortHaulView = (Spinner) shortHaulRowView.findViewById(R.id.spinner);
		shortHaulView.setPrompt(getResources().getString(R.string.select_exception_rule));
		final ArrayAdapter<CharSequence> shortHaulAdapter = ArrayAdapter.createFromResource(parentActivity,
				R.array.short_haul_array, android.R.layout.simple_spinner_item);
		shortHaulAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		shortHaulView.setAdapter(shortHaulAdapter);

		wellSiteRowView = v.findViewById(R.id.wellSite);
		final TextView wellSiteParam = (TextView) wellSiteRowView.findViewById(R.id.param);
		wellSiteParam.setText(R.string.well_site);
		wellSiteView = (Spinner) wellSiteRowView.findViewById(R.id.spinner);
		wellSiteView.setPrompt(getResources().getString(R.string.select_well_site_rule));
		final ArrayAdapter<CharSequence> wellSiteAdapter = ArrayAdapter.createFromResource(parentActivity,
				R.array.well_site_array, android.R.layout.simple_spinner_item);
		wellSiteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		wellSiteView.setAdapter(wellSiteAdapter);

		farmSchoolBusExceptionRowView = v.findViewById(R.id.farmSchoolBusException);
		final TextView farmSchoolBusExceptionParam = (TextView) farmSchoolBusExceptionRowView.findViewById(R.id.param);
		farmSchoolBusExceptionParam.setText(R.string.farm_school_bus_exception);
		farmSchoolBusExceptionView = (Spinner) farmSchoolBusExceptionRowView.findViewById(R.id.spinner);
		farmSchoolBusExceptionView.setPrompt(getResources().getString(R.string.select_exception_rule));
		final ArrayAdapter<CharSequence> farmSchoolBusAdapter = ArrayAdapter.createFromResource(parentActivity,
				R.array.farm_school_bus_array, android.R.layout.simple_spinner_item);
		farmSchoolBusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		farmSchoolBusExceptionView.setAdapter(farmSchoolBusAdapter);

		// These lists turn stored booleans into spinner positions via indexOf. They come from the
		// same resources as the adapters, so indexes line up; a label missing from its array
		// yields -1.
		final List<String> restarts = Arrays.asList(getResources().getStringArray(R.array.restart_array));
		final List<String> restBreaks = Arrays.asList(getResources().getStringArray(R.array.rest_break_array));
		final List<String> shortHaulArray = Arrays.asList(getResources().getStringArray(R.array.short_haul_array));
		final List<String> farmSchoolBusArray = Arrays
				.asList(getResources().getStringArray(R.array.farm_school_bus_array));
		final List<String> wellSiteRules = Arrays.asList(getResources().getStringArray(R.array.well_site_array));

		if (primaryCycle) {
			// Looks up the stored cycle code, takes its display name and selects that name's
			// position in the cycle list.
			cycleView.setSelection((cycles.indexOf(Cycle.CYCLE_TYPES.get(parentActivity.user.cycle)
					.name_list(parentActivity))));

			// The cycle's cargo_type is used directly as the cargo spinner position.
			cargoView.setSelection(Cycle.CYCLE_TYPES.get(parentActivity.user.cycle).cargo_type, true);

			// Example: exception_24_hour_restart true selects the restart_24_hour label's index in
			// restart_array, and false selects the restart_34_hour label's index.
			restartView.setSelection(
					restarts.indexOf(parentActivity.user.exception_24_hour_restart ? getResources().getString(
							R.string.restart_24_hour) : getResources().getString(R.string.restart_34_hour)), true);

			// The mapping is inverted compared with the name: a true exception_8_hour_break
			// selects the rest_break_none label. refresh reads it back the same way.
			restBreakView.setSelection(
					restBreaks.indexOf(parentActivity.user.exception_8_hour_break ? getResources().getString(
							R.string.rest_break_none) : getResources().getString(R.string.rest_break_30_minutes)),
					true);

			shortHaulView.setSelection(shortHaulArray.indexOf(parentActivity.user.exception_short_haul ? getResources()
					.getString(R.string.short_haul_enabled) : getResources().getString(R.string.short_haul_disabled)),
					true);

			farmSchoolBusExceptionView
					.setSelection(
							farmSchoolBusArray.indexOf(parentActivity.user.exception_ca_farm_school_bus ? getResources()
									.getString(R.string.farm_school_bus_enabled) : getResources().getString(
									R.string.farm_school_bus_disabled)), true);

			wellSiteView.setSelection(
					wellSiteRules.indexOf(parentActivity.user.exception_wait_time ? getResources().getString(
							R.string.well_site_waiting_time) : getResources().getString(R.string.well_site_no_waiting_time)),
					true);

		} else {
			// An empty cycle2 means no secondary cycle is set. Those user fields are then left
			// alone and the spinner gets no selection, which leads to the empty state.
			if (!TextUtils.isEmpty(parentActivity.user.cycle2)) {
				cycleView.setSelection((cycles.indexOf(Cycle.CYCLE_TYPES.get(parentActivity.user.cycle2)
						.name_list(parentActivity))));

				cargoView.setSelection(Cycle.CYCLE_TYPES.get(parentActivity.user.cycle2).cargo_type, true);

				restartView.setSelection(
						restarts.indexOf(parentActivity.user.exception_24_hour_restart2 ? getResources().getString(
								R.string.restart_24_hour) : getResources().getString(R.string.restart_34_hour)), true);

				restBreakView.setSelection(
						restBreaks.indexOf(parentActivity.user.exception_8_hour_break2 ? getResources().getString(
								R.string.rest_break_none) : getResources().getString(R.string.rest_break_30_minutes)),
						true);

				shortHaulView.setSelection(
						shortHaulArray.indexOf(parentActivity.user.exception_short_haul2 ? getResources().getString(
								R.string.short_haul_enabled) : getResources().getString(R.string.short_haul_disabled)),
						true);

				farmSchoolBusExceptionView
						.setSelection(
								farmSchoolBusArray.indexOf(parentActivity.user.exception_ca_farm_school_bus2 ? getResources()
										.getString(R.string.farm_school_bus_enabled) : getResources().getString(
										R.string.farm_school_bus_disabled)), true);

				wellSiteView.setSelection(wellSiteRules.indexOf(parentActivity.user.exception_wait_time2 ? getResources()
						.getString(R.string.well_site_waiting_time) : getResources().getString(
						R.string.well_site_no_waiting_time)), true);
			} else {
				cycleView.setSelection(-1);
			}
		}
		// Applies visibility once for the preselected values, before any spinner listener runs.
		handleCycleSelection(v);
	}

	/**
	 * With no cycle selected, everything except the empty-state layout is hidden. Otherwise the
	 * cycle layout is shown, the clear button appears only for the secondary cycle, and the cargo
	 * row appears only when the chosen cycle name has multiple cargo options.
	 */
	private void handleCycleSelection(final View v) {

		if (cycleView.getSelectedItem() == null) {
			cycleLayoutView.setVisibility(View.GONE);
			zeroStateView.setVisibility(View.VISIBLE);
			optionsView.setVisibility(View.GONE);
			cargoRow.setVisibility(View.GONE);
			clearSecondaryCycleButton.setVisibility(View.GONE);
		} else {
			if (primaryCycle) {
				clearSecondaryCycleButton.setVisibility(View.GONE);
			} else {
				clearSecondaryCycleButton.setVisibility(View.VISIBLE);
			}
			cycleLayoutView.setVisibility(View.VISIBLE);
			zeroStateView.setVisibility(View.GONE);

			final String cycleListName = (String) cycleView.getSelectedItem();
			if (Cycle.multiple_cargo_options(parentActivity, cycleListName)) {
				// R.id.cargo is the same view held in cargoRow. refresh tests this row's
				// visibility to decide whether a cargo choice is required.
				v.findViewById(R.id.cargo).setVisibility(View.VISIBLE);
			} else {
				v.findViewById(R.id.cargo).setVisibility(View.GONE);
			}
			handleOptions(v);
		}
	}

	/**
	 * Resolves a cycle code from the chosen name and cargo position (which may be -1). It hides
	 * every option row, then re-shows each row Cycle reports as applicable for that cycle. When
	 * the code differs from lastCycle, each shown row is also reset to Cycle.exception_default.
	 */
	private void handleOptions(View v) {
		// Nothing to resolve without a cycle; handleCycleSelection has already hidden the options
		// in that case.
		if (cycleView.getSelectedItem() == null) {
			return;
		}

		final String cycleListName = (String) cycleView.getSelectedItem();
		final int cargoType = cargoView.getSelectedItemPosition();
		final String cycle = Cycle.type(parentActivity, cycleListName, cargoType);

		// Seeding on the first pass makes update false. This keeps the values preselected from the
		// user in initUI instead of replacing them with defaults.
		if (TextUtils.isEmpty(lastCycle)) {
			lastCycle = cycle;
		}

		// defaults are only applied when the selected cycle has changed
		final boolean update = (!TextUtils.equals(cycle, lastCycle));
		DebugLog.i(TAG, "handleOptions: " + cycleListName + "    " + cycle + "    lastCycle: " + lastCycle
				+ "    update: " + update);

		// Everything is hidden first, so after the checks below only rows valid for the current
		// cycle stay visible. refresh relies on that visibility.
		restBreakRowView.setVisibility(View.GONE);
		restartRowView.setVisibility(View.GONE);
		shortHaulRowView.setVisibility(View.GONE);
		farmSchoolBusExceptionRowView.setVisibility(View.GONE);
		wellSiteRowView.setVisibility(View.GONE);
		optionsView.setVisibility(View.GONE);

		// The restart and rest break checks take the name and cargo position, while the later
		// three checks take the resolved cycle code.
		if (Cycle.reset_options(parentActivity, cycleListName, cargoType)) {
			restartRowView.setVisibility(View.VISIBLE);
			if (update) {
				final List<String> restarts = Arrays.asList(getResources().getStringArray(R.array.restart_array));

				restartView.setSelection(
						restarts.indexOf(Cycle.exception_default(parentActivity, cycleListName, cargoType, "reset") ? getResources()
								.getString(R.string.restart_24_hour) : getResources().getString(R.string.restart_34_hour)),
						true);
			}
		}

		if (Cycle.rest_break_options(parentActivity, cycleListName, cargoType)) {
			restBreakRowView.setVisibility(View.VISIBLE);
			if (update) {
				final List<String> restBreaks = Arrays.asList(getResources().getStringArray(R.array.rest_break_array));

				restBreakView.setSelection(
						restBreaks.indexOf(Cycle.exception_default(parentActivity, cycleListName, cargoType, "rest_break") ? getResources()
								.getString(R.string.rest_break_none) : getResources().getString(
								R.string.rest_break_30_minutes)), true);
			}
		}

		if (Cycle.short_haul_options(cycle)) {
			shortHaulRowView.setVisibility(View.VISIBLE);
			if (update) {
				final List<String> shortHaulRules = Arrays.asList(getResources().getStringArray(R.array.short_haul_array));

				shortHaulView
						.setSelection(
								shortHaulRules.indexOf(Cycle.exception_default(parentActivity, cycleListName, cargoType, "short_haul") ? getResources()
										.getString(R.string.short_haul_enabled) : getResources().getString(
										R.string.short_haul_disabled)), true);
			}
		}

		if (Cycle.farm_school_bus_options(cycle)) {
			farmSchoolBusExceptionRowView.setVisibility(View.VISIBLE);
			if (update) {
				final List<String> farmSchoolBusRules = Arrays.asList(getResources().getStringArray(
						R.array.farm_school_bus_array));

				farmSchoolBusExceptionView
						.setSelection(
								farmSchoolBusRules
										.indexOf(Cycle.exception_default(parentActivity, cycleListName, cargoType,
												"farm_school_bus") ? getResources().getString(
												R.string.farm_school_bus_enabled) : getResources().getString(
												R.string.farm_school_bus_disabled)), true);
			}
		}

		if (Cycle.well_site_options(cycle)) {
			wellSiteRowView.setVisibility(View.VISIBLE);
			if (update) {
				final List<String> wellSiteRules = Arrays.asList(getResources().getStringArray(R.array.well_site_array));

				wellSiteView
						.setSelection(wellSiteRules.indexOf(Cycle.exception_default(parentActivity, cycleListName, cargoType, "wait_time") ? getResources().getString(
								R.string.well_site_waiting_time) : getResources().getString(
								R.string.well_site_no_waiting_time)), true);
			}
		}

		// Recorded after the defaults are applied, so the next pass with the same code leaves the
		// spinners untouched.
		lastCycle = cycle;

		// The options panel needs a cycle that has options, plus either a cycle without a cargo
		// choice or a picked cargo. For example, a multi-cargo cycle with cargo position -1 keeps
		// the panel hidden until a cargo is chosen.
		if (Cycle.has_options(cycle)) {
			if (!Cycle.multiple_cargo_options(parentActivity, cycleListName)
					|| (cargoView.getSelectedItemPosition() >= 0 && cargoView.getSelectedItem() != null)) {
				optionsView.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Returns true when it stopped because a required cargo is missing, after showing cargo_error;
	 * in that case nothing on the user is changed. Otherwise it writes the current screen into the
	 * user fields chosen by primaryCycle and returns false.
	 */
	protected boolean refresh() {

		// Cargo is only required when its row is visible, which handleCycleSelection ties to
		// cycles with multiple cargo options.
		if (cargoRow.getVisibility() == View.VISIBLE
				&& (cargoView.getSelectedItemPosition() < 0 || cargoView.getSelectedItem() == null)) {
			notification.show(R.string.cargo_error, true);
			return true;
		}

		if (primaryCycle) {
			// The primary branch has no empty-selection case and reads the cycle spinner's item
			// directly.
			parentActivity.user.cycle = Cycle.type(parentActivity, cycleView.getSelectedItem().toString(),
					cargoView.getSelectedItemPosition());

			// Each flag is true only when its row is visible and the selected label matches. A row
			// hidden for the current cycle always stores false, whatever its spinner holds.
			parentActivity.user.exception_24_hour_restart = restartRowView.getVisibility() == View.VISIBLE
					&& TextUtils.equals(getResources().getString(R.string.restart_24_hour), restartView
							.getSelectedItem().toString());

			// As in initUI, the rest_break_none label is what stores exception_8_hour_break as
			// true.
			parentActivity.user.exception_8_hour_break = restBreakRowView.getVisibility() == View.VISIBLE
					&& TextUtils.equals(getResources().getString(R.string.rest_break_none), restBreakView
							.getSelectedItem().toString());

			parentActivity.user.exception_short_haul = shortHaulRowView.getVisibility() == View.VISIBLE
					&& TextUtils.equals(getResources().getString(R.string.short_haul_enabled), shortHaulView
							.getSelectedItem().toString());

			parentActivity.user.exception_ca_farm_school_bus = farmSchoolBusExceptionRowView.getVisibility() == View.VISIBLE
					&& TextUtils.equals(getResources().getString(R.string.farm_school_bus_enabled),
							farmSchoolBusExceptionView.getSelectedItem().toString());

			parentActivity.user.exception_wait_time = wellSiteRowView.getVisibility() == View.VISIBLE
					&& TextUtils.equals(getResources().getString(R.string.well_site_waiting_time), wellSiteView
							.getSelectedItem().toString());

			DebugLog.d(TAG, "user cycle: \t\t\t\t\t \t\t" + parentActivity.user.cycle);
			DebugLog.d(TAG, "user exception_24_hour_restart: \t\t" + parentActivity.user.exception_24_hour_restart);
			DebugLog.d(TAG, "user exception_8_hour_break: \t \t\t" + parentActivity.user.exception_8_hour_break);
			DebugLog.d(TAG, "user exception_short_haul: \t\t\t" + parentActivity.user.exception_short_haul);
			DebugLog.d(TAG, "user exception_ca_farm_school_bus: \t" + parentActivity.user.exception_ca_farm_school_bus);
			DebugLog.d(TAG, "user exception_wait_time: \t\t\t\t" + parentActivity.user.exception_wait_time);
		} else {
			// A secondary cycle with no selection, for example after the clear button, is stored
			// as cleared rather than resolved.
			if (cycleView.getSelectedItem() != null) {
				parentActivity.user.cycle2 = Cycle.type(parentActivity, cycleView.getSelectedItem().toString(),
						cargoView.getSelectedItemPosition());

				parentActivity.user.exception_24_hour_restart2 = restartRowView.getVisibility() == View.VISIBLE
						&& TextUtils.equals(getResources().getString(R.string.restart_24_hour), restartView
								.getSelectedItem().toString());

				parentActivity.user.exception_8_hour_break2 = restBreakRowView.getVisibility() == View.VISIBLE
						&& TextUtils.equals(getResources().getString(R.string.rest_break_none), restBreakView
								.getSelectedItem().toString());

				parentActivity.user.exception_short_haul2 = shortHaulRowView.getVisibility() == View.VISIBLE
						&& TextUtils.equals(getResources().getString(R.string.short_haul_enabled), shortHaulView
								.getSelectedItem().toString());

				parentActivity.user.exception_ca_farm_school_bus2 = farmSchoolBusExceptionRowView.getVisibility() == View.VISIBLE
						&& TextUtils.equals(getResources().getString(R.string.farm_school_bus_enabled),
								farmSchoolBusExceptionView.getSelectedItem().toString());

				parentActivity.user.exception_wait_time2 = wellSiteRowView.getVisibility() == View.VISIBLE
						&& TextUtils.equals(getResources().getString(R.string.well_site_waiting_time), wellSiteView
								.getSelectedItem().toString());
			} else {
				// The empty string is what initUI's TextUtils.isEmpty check treats as "no
				// secondary cycle", so the next load shows the empty state. All secondary flags
				// are reset to false along with it.
				parentActivity.user.cycle2 = "";
				parentActivity.user.exception_24_hour_restart2 = false;
				parentActivity.user.exception_8_hour_break2 = false;
				parentActivity.user.exception_short_haul2 = false;
				parentActivity.user.exception_ca_farm_school_bus2 = false;
				parentActivity.user.exception_wait_time2 = false;
			}
			DebugLog.d(TAG, "user cycle2: \t\t\t\t\t \t\t" + parentActivity.user.cycle2);
			DebugLog.d(TAG, "user exception_24_hour_restart2: \t\t" + parentActivity.user.exception_24_hour_restart2);
			DebugLog.d(TAG, "user exception_8_hour_break2: \t \t\t" + parentActivity.user.exception_8_hour_break2);
			DebugLog.d(TAG, "user exception_short_haul2: \t\t\t" + parentActivity.user.exception_short_haul2);
			DebugLog.d(TAG, "user exception_ca_farm_school_bus2: \t" + parentActivity.user.exception_ca_farm_school_bus2);
			DebugLog.d(TAG, "user exception_wait_time2: \t\t\t" + parentActivity.user.exception_wait_time2);
		}
		// Reached on every path except the cargo error, in both branches.
		return false;
	}

}
