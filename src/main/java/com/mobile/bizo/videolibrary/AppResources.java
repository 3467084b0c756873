/*
 * Collects resource ids from R into public static int fields, grouped by kind: strings, view ids,
 * layouts, drawables, one color and one raw file. Each nested class copies its values from R when
 * it is first initialized, independently of the other groups. None of the fields is final, so any
 * code may assign another id that later readers then receive, while R itself stays unchanged.
 * Because these fields are not constant expressions, they cannot be used as switch case labels or
 * annotation values.
 */
package com.mobile.bizo.videolibrary;

/**
 * A holder with no instance state; its body declares only the nested groups.
 */
public class AppResources {

	/**
	 * String ids; every field here has the same name as its R.string entry, so StringResources.x
	 * and R.string.x hold the same value until the field is reassigned.
	 */
	public static class StringResources {
		public static int player_info_message = R.string.player_info_message;
		public static int feedback_rate = R.string.feedback_rate;
		public static int share_video_message = R.string.share_video_message;
		public static int ad_dialog_message_format = R.string.ad_dialog_message_format;
		public static int app_folder_name = R.string.app_folder_name;
		public static int app_keyword = R.string.app_keyword;
		public static int app_label = R.string.app_label;
		public static int player_info_title = R.string.player_info_title;
		public static int feedback_good_reply = R.string.feedback_good_reply;
		/**
		 * The batch strings use camelCase names, unlike most neighbours, and still match their R
		 * names exactly.
		 */
		public static int batchConnectionError = R.string.batchConnectionError;
		public static int batchKeyError = R.string.batchKeyError;
		public static int batchServerError = R.string.batchServerError;
		public static int billingNotSupported = R.string.billingNotSupported;
		public static int share_unsaved_video_hint = R.string.share_unsaved_video_hint;
		public static int chooser_hint_range = R.string.chooser_hint_range;
		public static int chooser_hint_save = R.string.chooser_hint_save;
		public static int chooser_range_too_short = R.string.chooser_range_too_short;
		public static int confirmDialogNegative = R.string.confirmDialogNegative;
		public static int confirmDialogPositive = R.string.confirmDialogPositive;
		public static int exit_dialog_cancel = R.string.exit_dialog_cancel;
		public static int exit_dialog_confirm = R.string.exit_dialog_confirm;
		public static int exit_dialog_message = R.string.exit_dialog_message;
		public static int exit_dialog_title = R.string.exit_dialog_title;
		public static int feedback_neutral_reply = R.string.feedback_neutral_reply;
		public static int gallery_empty_hint_first = R.string.gallery_empty_hint_first;
		public static int gallery_empty_hint_second = R.string.gallery_empty_hint_second;
		public static int gallery_empty_message = R.string.gallery_empty_message;
		public static int delete_video_question = R.string.delete_video_question;
		public static int player_app_missing = R.string.player_app_missing;
		public static int hd_ad_button = R.string.hd_ad_button;
		public static int hd_ad_message = R.string.hd_ad_message;
		public static int ad_countdown_title = R.string.ad_countdown_title;
		public static int save_video_failed = R.string.save_video_failed;
		public static int missing_video_message = R.string.missing_video_message;
		public static int missing_video_title = R.string.missing_video_title;
		public static int music_browse = R.string.music_browse;
		public static int music_chooser_title = R.string.music_chooser_title;
		public static int music_confirm = R.string.music_confirm;
		public static int music_copy_failed = R.string.music_copy_failed;
		public static int music_none = R.string.music_none;
		public static int music_play_failed = R.string.music_play_failed;
		public static int music_prepare_info = R.string.music_prepare_info;
		public static int name = R.string.name;
		public static int process_failed = R.string.process_failed;
		public static int process_failed_reinstall = R.string.process_failed_reinstall;
		public static int process_failed_reinstall_button = R.string.process_failed_reinstall_button;
		public static int process_failed_reinstall_hint = R.string.process_failed_reinstall_hint;
		public static int process_failed_title = R.string.process_failed_title;
		/**
		 * proDetails1 to proDetails5 are five separate ids; nothing here ties them to the numbered
		 * feature rows in IdResources, whose counts differ.
		 */
		public static int proDetails1 = R.string.proDetails1;
		public static int proDetails2 = R.string.proDetails2;
		public static int proDetails3 = R.string.proDetails3;
		public static int proDetails4 = R.string.proDetails4;
		public static int proDetails5 = R.string.proDetails5;
		public static int proFooter = R.string.proFooter;
		public static int proFooterValue = R.string.proFooterValue;
		public static int proLearnMore = R.string.proLearnMore;
		public static int proLearnMoreFullVersion = R.string.proLearnMoreFullVersion;
		public static int proManageSubscription = R.string.proManageSubscription;
		public static int promo_app_format = R.string.promo_app_format;
		public static int promo_message = R.string.promo_message;
		public static int promo_notification_message = R.string.promo_notification_message;
		public static int promo_notification_title = R.string.promo_notification_title;
		public static int proStartFreeTrial = R.string.proStartFreeTrial;
		public static int proSubscribe = R.string.proSubscribe;
		public static int purchaseLaunchError = R.string.purchaseLaunchError;
		public static int rateDialogMessage = R.string.rateDialogMessage;
		public static int rateDialogNo = R.string.rateDialogNo;
		public static int rateDialogTitle = R.string.rateDialogTitle;
		public static int rateDialogYes = R.string.rateDialogYes;
		public static int save_cancel_question = R.string.save_cancel_question;
		public static int save_confirm_message = R.string.save_confirm_message;
		public static int save_confirm_title = R.string.save_confirm_title;
		public static int shareChooserTitle = R.string.shareChooserTitle;
		public static int shareHelpMessage = R.string.shareHelpMessage;
		public static int shareMessage = R.string.shareMessage;
		public static int source_video_missing = R.string.source_video_missing;
		/**
		 * tattooAppName and DrawableResources.tattooAppIcon share a prefix but are separate fields
		 * that can be reassigned independently.
		 */
		public static int tattooAppName = R.string.tattooAppName;
		public static int unlockDialogMessage = R.string.unlockDialogMessage;
		public static int unlockDialogTitle = R.string.unlockDialogTitle;
		public static int upgradePromoMessage = R.string.upgradePromoMessage;
		public static int delete_video_failed = R.string.delete_video_failed;
		public static int video_duration_error = R.string.video_duration_error;
		public static int watermark_ad_button = R.string.watermark_ad_button;
		public static int watermark_ad_message = R.string.watermark_ad_message;
		public static int watermark_ad_title = R.string.watermark_ad_title;
		public static int write_permission_needed = R.string.write_permission_needed;
		public static int feedback_bad_reply = R.string.feedback_bad_reply;
		public static int saving_video = R.string.saving_video;
		public static int share_video_chooser_title = R.string.share_video_chooser_title;
	}

	/**
	 * View ids from R.id; each field keeps its R.id name.
	 */
	public static class IdResources {
		public static int feedback_bad_label = R.id.feedback_bad_label;
		public static int ad_dialog_ad_container = R.id.ad_dialog_ad_container;
		public static int ad_dialog_close = R.id.ad_dialog_close;
		public static int ad_dialog_confirm = R.id.ad_dialog_confirm;
		public static int ad_dialog_content = R.id.ad_dialog_content;
		public static int ad_dialog_message = R.id.ad_dialog_message;
		public static int feedback_close = R.id.feedback_close;
		public static int feedback_container = R.id.feedback_container;
		public static int chooser_exampleVideo = R.id.chooser_exampleVideo;
		public static int chooser_framePreviewContainer = R.id.chooser_framePreviewContainer;
		public static int chooser_hintSwitcher = R.id.chooser_hintSwitcher;
		public static int chooser_optionsContainer = R.id.chooser_optionsContainer;
		public static int chooser_outlineText = R.id.chooser_outlineText;
		public static int chooser_previewImage = R.id.chooser_previewImage;
		public static int chooser_previewVideo = R.id.chooser_previewVideo;
		public static int chooser_progressBar = R.id.chooser_progressBar;
		public static int chooser_saveButton = R.id.chooser_saveButton;
		public static int chooser_seekBarContainer = R.id.chooser_seekBarContainer;
		public static int chooser_videoPreviewContainer = R.id.chooser_videoPreviewContainer;
		public static int chooser_watermarkContainer = R.id.chooser_watermarkContainer;
		public static int chooser_watermarkIcon = R.id.chooser_watermarkIcon;
		public static int chooser_watermarkText = R.id.chooser_watermarkText;
		public static int confirmDialogCheckBox = R.id.confirmDialogCheckBox;
		public static int feedback_good = R.id.feedback_good;
		public static int feedback_good_label = R.id.feedback_good_label;
		public static int feedback_neutral = R.id.feedback_neutral;
		public static int filter_item_icon = R.id.filter_item_icon;
		public static int filter_item_name = R.id.filter_item_name;
		public static int filter_item_name_locked = R.id.filter_item_name_locked;
		public static int feedback_neutral_label = R.id.feedback_neutral_label;
		public static int gallery_container = R.id.gallery_container;
		public static int gallery_footer_banner = R.id.gallery_footer_banner;
		public static int gallery_footer_share = R.id.gallery_footer_share;
		public static int gallery_footer_subtitle = R.id.gallery_footer_subtitle;
		public static int gallery_footer_title = R.id.gallery_footer_title;
		public static int gallery_grid = R.id.gallery_grid;
		public static int gallery_item_thumb = R.id.gallery_item_thumb;
		public static int gallery_item_title = R.id.gallery_item_title;
		public static int gallery_placeholder = R.id.gallery_placeholder;
		public static int feedback_title = R.id.feedback_title;
		public static int player_save_container = R.id.player_save_container;
		public static int player_save_button = R.id.player_save_button;
		public static int player_controls_container = R.id.player_controls_container;
		public static int player_play_button = R.id.player_play_button;
		public static int player_share_button = R.id.player_share_button;
		public static int player_root = R.id.player_root;
		public static int moment_thumbnail = R.id.moment_thumbnail;
		public static int moment_video_container = R.id.moment_video_container;
		public static int player_container = R.id.player_container;
		public static int player_top_container = R.id.player_top_container;
		public static int proCloseButton = R.id.proCloseButton;
		public static int proContentLayout = R.id.proContentLayout;
		public static int proCountdownText = R.id.proCountdownText;
		public static int proCounterPanel = R.id.proCounterPanel;
		public static int proDetailsBackButton = R.id.proDetailsBackButton;
		public static int proDetailsPanel = R.id.proDetailsPanel;
		public static int proDetailsText = R.id.proDetailsText;
		public static int proDismissButton = R.id.proDismissButton;
		public static int proDismissButtonSpace = R.id.proDismissButtonSpace;
		public static int proEmailText = R.id.proEmailText;
		/**
		 * The proFeatureN groups run from 1 to 4, each with a Divider, Layout and Text id, while
		 * proFeatureRow runs from 1 to 6, and proFeatureRowBadge, Icon and Text carry no number.
		 */
		public static int proFeature1Divider = R.id.proFeature1Divider;
		public static int proFeature1Layout = R.id.proFeature1Layout;
		public static int proFeature1Text = R.id.proFeature1Text;
		public static int proFeature2Divider = R.id.proFeature2Divider;
		public static int proFeature2Layout = R.id.proFeature2Layout;
		public static int proFeature2Text = R.id.proFeature2Text;
		public static int proFeature3Divider = R.id.proFeature3Divider;
		public static int proFeature3Layout = R.id.proFeature3Layout;
		public static int proFeature3Text = R.id.proFeature3Text;
		public static int proFeature4Divider = R.id.proFeature4Divider;
		public static int proFeature4Layout = R.id.proFeature4Layout;
		public static int proFeature4Text = R.id.proFeature4Text;
		public static int proFeatureRow1 = R.id.proFeatureRow1;
		public static int proFeatureRow2 = R.id.proFeatureRow2;
		public static int proFeatureRow3 = R.id.proFeatureRow3;
		public static int proFeatureRow4 = R.id.proFeatureRow4;
		public static int proFeatureRow5 = R.id.proFeatureRow5;
		public static int proFeatureRow6 = R.id.proFeatureRow6;
		public static int proFeatureRowBadge = R.id.proFeatureRowBadge;
		public static int proFeatureRowIcon = R.id.proFeatureRowIcon;
		public static int proFeatureRowText = R.id.proFeatureRowText;
		public static int proFooterText = R.id.proFooterText;
		public static int proHeaderText = R.id.proHeaderText;
		public static int proLearnMoreText = R.id.proLearnMoreText;
		public static int proLowerText = R.id.proLowerText;
		public static int proMainPanel = R.id.proMainPanel;
		public static int proMaskedEmailText = R.id.proMaskedEmailText;
		public static int proOverlayView = R.id.proOverlayView;
		public static int proPriceButton = R.id.proPriceButton;
		public static int proPromoPanel = R.id.proPromoPanel;
		public static int proScrollView = R.id.proScrollView;
		public static int proSpacerView = R.id.proSpacerView;
		public static int proSubscribeButton = R.id.proSubscribeButton;
		public static int proSubtitleText = R.id.proSubtitleText;
		public static int proTitleText = R.id.proTitleText;
		public static int proUpperText = R.id.proUpperText;
		public static int proVideo = R.id.proVideo;
		public static int player_ad_container = R.id.player_ad_container;
		public static int player_view = R.id.player_view;
		public static int upgradeBuyMessage = R.id.upgradeBuyMessage;
		public static int upgradeExtraMessage = R.id.upgradeExtraMessage;
		public static int upgradePromoIcon = R.id.upgradePromoIcon;
		public static int player_controller_anchor = R.id.player_controller_anchor;
		public static int web_view = R.id.web_view;
		public static int player_go_pro_banner = R.id.player_go_pro_banner;
		public static int feedback_rate_button = R.id.feedback_rate_button;
		public static int feedback_message = R.id.feedback_message;
		public static int feedback_bad = R.id.feedback_bad;
	}

	/**
	 * Layout ids; unlike the string and view id groups, several fields here are camelCase names
	 * for snake_case layout files, so search for both spellings when renaming one.
	 */
	public static class LayoutResources {
		public static int activity_web_page = R.layout.activity_web_page;
		public static int ad_dialog = R.layout.ad_dialog;
		/**
		 * Named confirmDialogContent but bound to R.layout.confirm_dialog_content.
		 */
		public static int confirmDialogContent = R.layout.confirm_dialog_content;
		public static int exit_dialog_ad_container = R.layout.exit_dialog_ad_container;
		public static int filter_item = R.layout.filter_item;
		public static int frame_chooser = R.layout.frame_chooser;
		public static int gallery_activity = R.layout.gallery_activity;
		public static int gallery_footer = R.layout.gallery_footer;
		public static int gallery_item = R.layout.gallery_item;
		public static int moment_item = R.layout.moment_item;
		/**
		 * proDialog and scrollProDialog below point at the two distinct layouts pro_dialog and
		 * scroll_pro_dialog, not at one layout under two names.
		 */
		public static int proDialog = R.layout.pro_dialog;
		public static int video_player = R.layout.video_player;
		public static int scrollProDialog = R.layout.scroll_pro_dialog;
		public static int upgradePromoContent = R.layout.upgrade_promo_content;
	}

	/**
	 * Drawable ids; proFeatureExcluded, proFeatureIncluded and tattooAppIcon are camelCase names
	 * for snake_case drawables.
	 */
	public static class DrawableResources {
		public static int gallery_background = R.drawable.gallery_background;
		public static int music_row_background = R.drawable.music_row_background;
		public static int options_bg_landscape = R.drawable.options_bg_landscape;
		public static int options_bg_portrait = R.drawable.options_bg_portrait;
		public static int processing_bg_landscape = R.drawable.processing_bg_landscape;
		public static int processing_bg_portrait = R.drawable.processing_bg_portrait;
		public static int proFeatureExcluded = R.drawable.pro_feature_excluded;
		public static int proFeatureIncluded = R.drawable.pro_feature_included;
		public static int tattooAppIcon = R.drawable.tattoo_app_icon;
	}

	/**
	 * Holds a single color id, named as in R.color.
	 */
	public static class ColorResources {
		public static int proScrollBackground = R.color.proScrollBackground;
	}

	/**
	 * backgroundMusic refers to R.raw.background_music, a raw file rather than a string or layout.
	 */
	public static class RawResources {
		public static int backgroundMusic = R.raw.background_music;
	}

	/**
	 * A second group of drawable ids whose lowercase class name mirrors R.drawable, so
	 * AppResources.drawable.watermark reads like the R path it copies; its two entries do not
	 * appear in DrawableResources.
	 */
	public static class drawable {
		public static int default_thumb = R.drawable.default_thumb;
		public static int watermark = R.drawable.watermark;
	}
}
