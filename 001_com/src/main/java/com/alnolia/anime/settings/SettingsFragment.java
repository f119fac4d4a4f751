/*
 * Builds a settings list of three rows for mobile network use, download storage and video decoder.
 * Each row reads its current value from PlaybackSettings when its view is created and writes the
 * value back when clicked. Storage and decoder clicks open single-choice dialogs whose dismiss
 * listeners rewrite the row's intro in place. A confirmed switch to the hard decoder instead
 * rebuilds every row through the adapter.
 */
package com.alnolia.anime.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.logging.Logger;
import com.alnolia.anime.R;
import com.alnolia.anime.base.BaseFragment2;
import com.alnolia.anime.app.KankanApplication;
import com.alnolia.anime.support.AppUtils;
import com.alnolia.anime.support.PlaybackSettings;
import com.alnolia.anime.support.PlaybackSettings.DecoderType;
import com.alnolia.media.DecoderSupport;
import com.alnolia.mediaserver.downloadengine.DownloadEngine;
import com.alnolia.mediaserver.downloadengine.StorageStats;

import java.util.List;

public class SettingsFragment extends BaseFragment2 {

	private static final Logger LOG = Logger.getLogger(SettingsFragment.class);

	/**
	 * Kept so the hard-decoder confirmation, which runs after its dialog has closed, can reach the
	 * adapter and redraw the rows.
	 */
	private ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_settings, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupList();
	}

	/**
	 * 创建ListView
	 */
	private void setupList() {
		listView = (ListView) findView(R.id.list);
		SettingsAdapter adapter = new SettingsAdapter();
		// The order of the addItem calls fixes row positions: 0 is mobile network, 1 is storage
		// and 2 is decoder, and clicks resolve positions through this same adapter.
		adapter.addItem(mobileNetworkItem);
		adapter.addItem(storageItem);
		adapter.addItem(decoderItem);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
	}

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			SettingsAdapter adapter = (SettingsAdapter) parent.getAdapter();
			SettingsAdapter.SettingItem item = adapter.getEntry(position);
			item.onClick(view);
		}
	};

	/**
	 * 启用/禁用移动网络
	 */
	private void setMobileNetworkEnabled(boolean mobileNetworkEnabled) {
		PlaybackSettings.getInstance(KankanApplication.instance)
				.setUseableWhenMobile(mobileNetworkEnabled);
	}

	private boolean isHardDecoder() {
		return PlaybackSettings.getInstance(getActivity()).isHardDecoder();
	}

	private final SettingsAdapter.SettingItem mobileNetworkItem = new SettingsAdapter.SettingItem() {

		@Override
		public View createView() {
			// A new row is inflated on every call, and the checkbox is seeded from the saved
			// setting, so a rebuilt row shows what PlaybackSettings holds.
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.setting_item_1, null);
			TextView desc = (TextView) view.findViewById(R.id.desc);
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);
			checkBox.setChecked(PlaybackSettings.getInstance(getActivity())
					.isUseableWhenMobile());
			desc.setText(R.string.mobile_network_use);
			return view;
		}

		@Override
		public void onClick(View view) {
			// A click anywhere on the row flips the checkbox first and then saves the new checked
			// state, so the saved value follows what the checkbox shows.
			CheckBox box = (CheckBox) view.findViewById(R.id.check_box);
			box.toggle();

			setMobileNetworkEnabled(box.isChecked());
		}
	};

	private final SettingsAdapter.SettingItem storageItem = new SettingsAdapter.SettingItem() {

		@Override
		public View createView() {
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.setting_item_2, null);
			TextView desc = (TextView) view.findViewById(R.id.desc);
			desc.setText(R.string.setting_download_position);

			TextView intro = (TextView) view.findViewById(R.id.intro);
			// An empty saved title means no storage has been chosen yet. The label then comes from
			// the first download entry: "SD卡" if it is removable, otherwise internal storage, or
			// the no-storage text when there are no entries.
			String storageTitle = PlaybackSettings.getInstance(getActivity())
					.getVideoStoragePositionTitle();
			if (storageTitle.equals("")) {
				List<StorageStats> downloadEntries = AppUtils
						.getDownloadEntries(getActivity());

				if (downloadEntries.size() > 0) {
					if (downloadEntries.get(0).removable) {
						storageTitle = "SD卡";
					} else {
						storageTitle = getString(R.string.internal_storage);
					}
				} else {
					storageTitle = getString(R.string.no_storages);
				}
			} else {
				// A saved title is marked unavailable when DownloadEngine.ensureDownloadPath()
				// returns false, e.g. "SD卡" becomes "SD卡(不可用)".
				if (!DownloadEngine.ensureDownloadPath()) {
					storageTitle = storageTitle + "(不可用)";
				}
			}
			intro.setText(storageTitle);

			int color = getColor(R.color.storage_color);
			intro.setTextColor(color);
			return view;
		}

		@Override
		public void onClick(final View view) {

			List<StorageStats> downloadEntries = AppUtils
					.getDownloadEntries(getActivity());

			if (downloadEntries.size() > 0) {
				// Names are built in entry order and the entry whose path equals the saved path is
				// preselected; selectedIndex stays -1 when no path matches.
				final StorageOptions options = new StorageOptions(
						downloadEntries);

				// With selectedIndex -1 no choice is checked, and a tapped choice's index is also
				// the entry index because names and entries share one order.
				Dialog dialog = new AlertDialog.Builder(getActivity())
						.setTitle(R.string.setting_storage)

						.setSingleChoiceItems(options.getNames(),
								options.selectedIndex, new OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
						
										// Tapping the storage that is already selected saves
										// nothing; otherwise the title, the path and the download
										// engine's directory are all set from the same index.
										if (options.selectedIndex != which) {
											options.selectedIndex = which;

											// getPath returns the storage path, not the display
											// name; the display name comes from options.names.
											String path = options.getPath(which);
											PlaybackSettings
													.getInstance(getActivity())
													.setVideoStoragePositionTitle(
															options.names[which]);

											PlaybackSettings
													.getInstance(getActivity())
													.setVideoStoragePosition(path);
											DownloadEngine.setDownloadDir(
													KankanApplication.instance,
													path);
										}
									}

								}).create();
				// On any dismissal, whether by choosing or by touching outside, the intro is
				// replaced by the plain option name whenever a selection exists, which drops any
				// unavailable marker; with selectedIndex -1 the old text stays.
				dialog.setOnDismissListener(new OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						TextView intro = (TextView) view
								.findViewById(R.id.intro);
						if (options.selectedIndex != -1) {
							intro.setText(options.getSelectedName());
						}
					}
				});

				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			} else {
				showToast("没有可用存储器", Toast.LENGTH_SHORT);
			}
		}
	};

	private final SettingsAdapter.SettingItem decoderItem = new SettingsAdapter.SettingItem() {

		@Override
		public View createView() {
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.setting_item_2, null);
			TextView desc = (TextView) view.findViewById(R.id.desc);
			desc.setText(R.string.setting_video_decoder);

			TextView intro = (TextView) view.findViewById(R.id.intro);

			// Support is checked first, so on devices without hard decoding the row shows the
			// unsupported text in the unsupported colour on both labels, whatever decoder is
			// saved.
			if (!isHardDecodeSupported()) {
				intro.setText(R.string.video_decoder_soft_upsupport_hard);
				desc.setTextColor(getColor(R.color.hard_decoder_unsupport));
				intro.setTextColor(getColor(R.color.hard_decoder_unsupport));
			} else if (isHardDecoder()) {
				intro.setText(R.string.video_decoder_hard);
			} else {
				intro.setText(R.string.video_decoder_soft);
			}
			return view;
		}

		@Override
		public void onClick(View view) {
			if (isHardDecodeSupported()) {
				final TextView introView = (TextView) view
						.findViewById(R.id.intro);

				Dialog dialog = showDecoderDialog();

				// The listener is attached after showDecoderDialog has already shown the dialog;
				// on dismissal the intro is re-read from the saved decoder.
				dialog.setOnDismissListener(new OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						if (isHardDecoder()) {
							introView.setText(R.string.video_decoder_hard);
						} else {
							introView.setText(R.string.video_decoder_soft);
						}

					}

				});
			} else {
				showToast(R.string.not_support_hard_decode, Toast.LENGTH_LONG);
			}

		}
	};

	private Dialog showDecoderDialog() {
		int videoDecoder = PlaybackSettings.getInstance(getActivity())
				.getVideoDecoder();
		// A negative saved decoder, e.g. -1, preselects choice 0.
		int currentDecoderSelected = videoDecoder < 0 ? 0 : videoDecoder;

		Dialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.setting_video_decoder)
				.setSingleChoiceItems(R.array.decoders,
						currentDecoderSelected, new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

								// The choice index is used as a DecoderType ordinal, so
								// R.array.decoders must list its entries in the enum's declaration
								// order.
								final DecoderType decoderType = PlaybackSettings.DecoderType
										.values()[which];
								// Moving to HARD from a non-hard setting waits for OK in the tips
								// dialog before saving; every other choice, including picking HARD
								// again, is saved at once.
								if (!isHardDecoder()
										&& decoderType == DecoderType.HARD) {
									showHardDecoderTips(getActivity(),
											new Runnable() {

												@Override
												public void run() {
													// This runs on confirmation, after the decoder
													// dialog is gone and its dismiss listener has shown
													// the old value, so notifyDataSetChanged rebuilds
													// the rows to show the new one.
													PlaybackSettings
															.getInstance(
																	getActivity())
															.setVideoDecoder(
																	decoderType);
													((SettingsAdapter) listView
															.getAdapter())
															.notifyDataSetChanged();
												}
											});
								} else {
									PlaybackSettings.getInstance(getActivity())
											.setVideoDecoder(decoderType);
								}
							}

						}).create();

		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

		return dialog;
	}

	/**
	 * 硬解码是否支持
	 */
	private boolean isHardDecodeSupported() {
		return DecoderSupport.isHardDecodeSupported();
	}

	/**
	 * Static so it works with any context; onConfirm runs only from the OK button, and closing the
	 * tips any other way runs nothing.
	 */
	public static final void showHardDecoderTips(Context context,
			final Runnable onConfirm) {
		new AlertDialog.Builder(context).setTitle(R.string.tips)
				.setMessage(R.string.hard_decoder_tips)
				.setPositiveButton(R.string.ok, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						onConfirm.run();
					}
				}).create().show();
	}
}
