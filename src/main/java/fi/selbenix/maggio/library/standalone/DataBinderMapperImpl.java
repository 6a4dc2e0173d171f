/*
 * Answers the data binding runtime's lookups for this module: layout tags to layout ids, numeric
 * binding property ids to property names, and the list of dependency mappers. getDataBinder
 * consults a layout table that is created empty, so it returns null or throws and builds no
 * binding here; actual bindings come from the mappers returned by collectDependencies. getLayoutId
 * reads a tag-to-id map that is created empty, and convertBrIdToString reads a fixed table of 239
 * names filled once when InnerBrLookup is first used. The shared state is held only in static
 * tables, and no call order is required.
 */
package fi.selbenix.maggio.library.standalone;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Mapper registered with the data binding runtime for this module; it holds no instance state, so
 * every instance answers identically.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  // This module declares no binding layouts of its own; bindings come from the dependencies.
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(0);

  /**
   * Binding lookup for a layout with a single root view. Example: layoutId 7 gives 0 from the
   * empty table, the tag check is skipped, and null is returned, which tells the runtime this
   * mapper has no binding for that id.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Only a positive mapped id leads to the tag check; 0, the absent-key default, skips it. Even
    // when the check passes, the method still returns null.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        // Raised when a layout known to this table has an untagged root view, because the binding
        // type cannot be chosen without the tag.
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Variant for a layout whose root spans several views; it follows the same lookup rules as the
   * single-view method.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before views[0] is read, which would otherwise throw a
    // NullPointerException or an ArrayIndexOutOfBoundsException.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked; the other views in the array are never inspected.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Turns a layout tag into a layout id, with 0 meaning unknown. Example: any non-null tag looked
   * up in the empty map yields null, and the method returns 0.
   */
  @Override
  public int getLayoutId(String tag) {
    // A null tag returns 0 at once instead of being looked up; HashMap would accept a null key but
    // could only return null for it here.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // The null test is needed because unboxing a null Integer to int would throw a
    // NullPointerException.
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Converts a binding property id to its name through a binary search of the sparse table.
   * Examples: 1 gives "accentColor", 238 gives "unselectedColor", and 239 or any negative id gives
   * null because SparseArray.get returns null for missing keys. Callers must handle a null result.
   */
  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Lists the mappers of the modules this one depends on, so the runtime can consult them for
   * layouts and ids this mapper does not know. Each call builds a new list with new mapper
   * instances, and the list keeps the insertion order shown.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    // The capacity of 2 matches the two mappers added below, so the list does not grow.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    // The fully qualified name is required because this class and both dependency mappers share
    // the simple name DataBinderMapperImpl, so an import would clash with this class's own name.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    // Mapper for the book library UI module; it is listed second, after the base adapters mapper.
    result.add(new fi.selbenix.booklibraryui.DataBinderMapperImpl());
    return result;
  }

  /**
   * Static table from binding property id to property name, read by convertBrIdToString. Ids run
   * without gaps from 0 to 238, so the 239-entry capacity fits them exactly and no resizing
   * happens. Keys are put in ascending order, so each SparseArray.put appends at the end of the
   * table instead of shifting existing entries. The names from id 1 onward are listed in
   * alphabetical order.
   */
  public static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(239);

    static {
      // Id 0 is the data binding library's reserved "_all" entry, which stands for every property
      // at once rather than for a single named property.
      sKeys.put(0, "_all");
      // From here on, each id names one bindable property. The id-to-name pairs must stay
      // consistent with the ids used by the generated binding code, or name lookups will report
      // the wrong property.
      sKeys.put(1, "accentColor");
      sKeys.put(2, "actionBarButtonTintColor");
      sKeys.put(3, "actionBarLabelButtonColor");
      sKeys.put(4, "actionBarLabelButtonFont");
      sKeys.put(5, "actionBarTitleFont");
      sKeys.put(6, "alertMessageFont");
      sKeys.put(7, "audiobooksTotalTimeRemaining");
      sKeys.put(8, "backgroundBorderColor");
      sKeys.put(9, "bookActionsMenuItemFont");
      sKeys.put(10, "bookActionsMenuItemTintColor");
      sKeys.put(11, "bookCoverLoadingBackgroundColor");
      sKeys.put(12, "bookDetailDetailColor");
      sKeys.put(13, "bookDetailTitleColor");
      sKeys.put(14, "bookDetailsBackgroundBottomColor");
      sKeys.put(15, "bookDetailsBackgroundTopColor");
      sKeys.put(16, "bookDetailsBookAuthorColor");
      sKeys.put(17, "bookDetailsBookTitleColor");
      sKeys.put(18, "bookDetailsReviewBackgroundColor");
      sKeys.put(19, "bookDetailsTextColor");
      sKeys.put(20, "bookListItemAuthorColor");
      sKeys.put(21, "bookListItemAuthorFont");
      sKeys.put(22, "bookListItemCoverOverlayTitleFont");
      sKeys.put(23, "bookListItemRatingNotRatedColor");
      sKeys.put(24, "bookListItemRatingRatedColor");
      sKeys.put(25, "bookListItemTitleColor");
      sKeys.put(26, "bookListItemTitleFont");
      sKeys.put(27, "borderBackground");
      sKeys.put(28, "bottomTabBarItemFont");
      sKeys.put(29, "buttonBackgroundColor");
      sKeys.put(30, "buttonDisabledColor");
      sKeys.put(31, "buttonSelector");
      sKeys.put(32, "buttonSelectorEmptyLibrary");
      sKeys.put(33, "buttonSelectorSmall");
      sKeys.put(34, "buttonSelectorSmallInverted");
      sKeys.put(35, "buttonTitle");
      sKeys.put(36, "buttonTitleInverted");
      sKeys.put(37, "categoryListDividerColor");
      sKeys.put(38, "categoryListItemColor");
      sKeys.put(39, "categoryListItemFont");
      sKeys.put(40, "categoryListTitleFont");
      sKeys.put(41, "circleShape");
      sKeys.put(42, "circularProgress");
      sKeys.put(43, "compositionItemBookAuthorColor");
      sKeys.put(44, "compositionItemBookAuthorFont");
      sKeys.put(45, "compositionItemBookTitleColor");
      sKeys.put(46, "compositionItemBookTitleFont");
      sKeys.put(47, "compositionItemDefaultTextColor");
      sKeys.put(48, "compositionItemDescriptionColor");
      sKeys.put(49, "compositionItemDescriptionFont");
      sKeys.put(50, "compositionItemPodcastEpisodeCountColor");
      sKeys.put(51, "compositionItemTitleColor");
      sKeys.put(52, "compositionItemTitleFont");
      sKeys.put(53, "compositionItemTitleSmallColor");
      sKeys.put(54, "compositionItemTitleSmallFont");
      sKeys.put(55, "compositionListFeatureItemGradient");
      sKeys.put(56, "defaultActionBarBackgroundColor");
      sKeys.put(57, "defaultActionBarTitleColor");
      sKeys.put(58, "detailAuthorFont");
      sKeys.put(59, "detailBottomDetailTextFont");
      sKeys.put(60, "detailBottomDetailTitleFont");
      sKeys.put(61, "detailButtonFont");
      sKeys.put(62, "detailCoverBackgroundGradient");
      sKeys.put(63, "detailDescriptionFont");
      sKeys.put(64, "detailDownloadProgressBorderColor");
      sKeys.put(65, "detailDownloadProgressCircleColor");
      sKeys.put(66, "detailItemDivider");
      sKeys.put(67, "detailItemDividerColor");
      sKeys.put(68, "detailRateBookTitleFont");
      sKeys.put(69, "detailReviewCountColor");
      sKeys.put(70, "detailReviewCountFont");
      sKeys.put(71, "detailReviewFont");
      sKeys.put(72, "detailReviewTitleFont");
      sKeys.put(73, "detailSecondaryButtonBackground");
      sKeys.put(74, "detailSecondaryButtonContentFont");
      sKeys.put(75, "detailSecondaryButtonFont");
      sKeys.put(76, "detailSecondaryDownload");
      sKeys.put(77, "detailSecondaryGradient");
      sKeys.put(78, "detailSecondaryGradientEnd");
      sKeys.put(79, "detailSecondaryGradientStart");
      sKeys.put(80, "detailSecondaryReadingList");
      sKeys.put(81, "detailSongItemArtistFont");
      sKeys.put(82, "detailSongItemTitleFont");
      sKeys.put(83, "detailTitleFont");
      sKeys.put(84, "detailUpcomingTitleColor");
      sKeys.put(85, "detailUpcomingTitleFont");
      sKeys.put(86, "dragHandleTintColor");
      sKeys.put(87, "editModeButtonFont");
      sKeys.put(88, "editModeDelete");
      sKeys.put(89, "editModeDeleteSelector");
      sKeys.put(90, "editModeSelectAll");
      sKeys.put(91, "editModeSelectAllSelector");
      sKeys.put(92, "emptyLibraryButtonBackgroundColor");
      sKeys.put(93, "emptyLibraryButtonTextColor");
      sKeys.put(94, "emptyLibraryDescriptionColor");
      sKeys.put(95, "emptyLibraryTitle");
      sKeys.put(96, "filterListItemBackgroundColor");
      sKeys.put(97, "filterListItemBackgroundSelectedColor");
      sKeys.put(98, "invertedButtonBackground");
      sKeys.put(99, "invertedButtonBackgroundPressed");
      sKeys.put(100, "invertedButtonText");
      sKeys.put(101, "libraryEditModeDeleteButtonBackgroundDefaultColor");
      sKeys.put(102, "libraryEditModeDeleteButtonBackgroundDisabledColor");
      sKeys.put(103, "libraryEditModeDeleteButtonBackgroundPressedColor");
      sKeys.put(104, "libraryEditModeDeleteButtonBackgroundStrokeDefaultColor");
      sKeys.put(105, "libraryEditModeDeleteButtonBackgroundStrokeDisabledColor");
      sKeys.put(106, "libraryEditModeDeleteButtonBackgroundStrokePressedColor");
      sKeys.put(107, "libraryEditModeDeleteButtonTextDefaultColor");
      sKeys.put(108, "libraryEditModeDeleteButtonTextDisabledColor");
      sKeys.put(109, "libraryEditModeDeleteButtonTextPressedColor");
      sKeys.put(110, "libraryEditModeSelectAllButtonBackgroundDefaultColor");
      sKeys.put(111, "libraryEditModeSelectAllButtonBackgroundDisabledColor");
      sKeys.put(112, "libraryEditModeSelectAllButtonBackgroundPressedColor");
      sKeys.put(113, "libraryEditModeSelectAllButtonBackgroundStrokeDefaultColor");
      sKeys.put(114, "libraryEditModeSelectAllButtonBackgroundStrokeDisabledColor");
      sKeys.put(115, "libraryEditModeSelectAllButtonBackgroundStrokePressedColor");
      sKeys.put(116, "libraryEditModeSelectAllButtonTextDefaultColor");
      sKeys.put(117, "libraryEditModeSelectAllButtonTextDisabledColor");
      sKeys.put(118, "libraryEditModeSelectAllButtonTextPressedColor");
      sKeys.put(119, "libraryEmptyLibraryButtonFont");
      sKeys.put(120, "libraryEmptyLibraryDescriptionFont");
      sKeys.put(121, "librarySelectedItemOverlayBackgroundColor");
      sKeys.put(122, "mainBackgroundColor");
      sKeys.put(123, "miniplayerBackgroundColor");
      sKeys.put(124, "miniplayerButtonTint");
      sKeys.put(125, "miniplayerRemainingColor");
      sKeys.put(126, "miniplayerRemainingFont");
      sKeys.put(127, "miniplayerRemainingFontSize");
      sKeys.put(128, "miniplayerTitleColor");
      sKeys.put(129, "miniplayerTitleFont");
      sKeys.put(130, "miniplayerTitleFontSize");
      sKeys.put(131, "musicItemArtistColor");
      sKeys.put(132, "musicItemArtistPlayedColor");
      sKeys.put(133, "musicItemCaretColor");
      sKeys.put(134, "musicItemTitleColor");
      sKeys.put(135, "musicItemTitlePlayedColor");
      sKeys.put(136, "playerAccentTintColor");
      sKeys.put(137, "playerAuthorFont");
      sKeys.put(138, "playerCoverBackgroundGradient");
      sKeys.put(139, "playerDarkTintColor");
      sKeys.put(140, "playerMainTintColor");
      sKeys.put(141, "playerNoConnectionBackgroundColor");
      sKeys.put(142, "playerNoConnectionColor");
      sKeys.put(143, "playerPlayerBackgroundColor");
      sKeys.put(144, "playerSeekBar");
      sKeys.put(145, "playerSeekBarPositionFont");
      sKeys.put(146, "playerSeekBarProgressBackgroundTintColor");
      sKeys.put(147, "playerSeekBarProgressTintColor");
      sKeys.put(148, "playerSeekBarRemainingFont");
      sKeys.put(149, "playerSeekBarThumbTintColor");
      sKeys.put(150, "playerSheetBackground");
      sKeys.put(151, "playerSheetListItemBigFont");
      sKeys.put(152, "playerSheetListItemFont");
      sKeys.put(153, "playerSheetListSelectedItemFont");
      sKeys.put(154, "playerSheetText");
      sKeys.put(155, "playerSleepTimerFont");
      sKeys.put(156, "playerSleepTimerOffColor");
      sKeys.put(157, "playerSleepTimerOnColor");
      sKeys.put(158, "playerSpeedButtonFont");
      sKeys.put(159, "playerTitleFont");
      sKeys.put(160, "playerTocBackgroundColor");
      sKeys.put(161, "playerTocEntryDurationFont");
      sKeys.put(162, "playerTocEntryNotPlayableColor");
      sKeys.put(163, "playerTocEntryProgressBarBackgroundTintColor");
      sKeys.put(164, "playerTocEntryProgressBarTintColor");
      sKeys.put(165, "playerTocEntrySelectedBackgroundColor");
      sKeys.put(166, "playerTocEntrySelectedColor");
      sKeys.put(167, "playerTocEntryTitleFont");
      sKeys.put(168, "playerTocEntryUnselectedColor");
      sKeys.put(169, "playerTocProgressHeaderProgress");
      sKeys.put(170, "playerTocProgressHeaderProgressColor");
      sKeys.put(171, "playerTocProgressHeaderRemaining");
      sKeys.put(172, "playerTocProgressHeaderRemainingColor");
      sKeys.put(173, "playerTotalTimeRemainingFont");
      sKeys.put(174, "podcastEpisodeCountFont");
      sKeys.put(175, "podcastListAlternateBackgroundColor");
      sKeys.put(176, "podcastListAlternateTextColor");
      sKeys.put(177, "podcastListMainBackgroundColor");
      sKeys.put(178, "podcastListMainTextColor");
      sKeys.put(179, "popupMenuFont");
      sKeys.put(180, "primaryColor");
      sKeys.put(181, "primaryDarkColor");
      sKeys.put(182, "progressUnitFont");
      sKeys.put(183, "progressValueFont");
      sKeys.put(184, "readerThemeBlackAuxiliaryViewBackgroundColor");
      sKeys.put(185, "readerThemeBlackButtonBorderColor");
      sKeys.put(186, "readerThemeBlackControlTintColor");
      sKeys.put(187, "readerThemeBlackInactiveColor");
      sKeys.put(188, "readerThemeBlackPageColor");
      sKeys.put(189, "readerThemeBlackSelectedButtonBorderColor");
      sKeys.put(190, "readerThemeBlackTextColor");
      sKeys.put(191, "readerThemeBlackTocEntryTitleColor");
      sKeys.put(192, "readerThemeDarkAuxiliaryViewBackgroundColor");
      sKeys.put(193, "readerThemeDarkButtonBorderColor");
      sKeys.put(194, "readerThemeDarkControlTintColor");
      sKeys.put(195, "readerThemeDarkInactiveColor");
      sKeys.put(196, "readerThemeDarkPageColor");
      sKeys.put(197, "readerThemeDarkSelectedButtonBorderColor");
      sKeys.put(198, "readerThemeDarkTextColor");
      sKeys.put(199, "readerThemeDarkTocEntryTitleColor");
      sKeys.put(200, "readerThemeSepiaAuxiliaryViewBackgroundColor");
      sKeys.put(201, "readerThemeSepiaButtonBorderColor");
      sKeys.put(202, "readerThemeSepiaControlTintColor");
      sKeys.put(203, "readerThemeSepiaInactiveColor");
      sKeys.put(204, "readerThemeSepiaPageColor");
      sKeys.put(205, "readerThemeSepiaSelectedButtonBorderColor");
      sKeys.put(206, "readerThemeSepiaTextColor");
      sKeys.put(207, "readerThemeSepiaTocEntryTitleColor");
      sKeys.put(208, "readerThemeWhiteAuxiliaryViewBackgroundColor");
      sKeys.put(209, "readerThemeWhiteButtonBorderColor");
      sKeys.put(210, "readerThemeWhiteControlTintColor");
      sKeys.put(211, "readerThemeWhiteInactiveColor");
      sKeys.put(212, "readerThemeWhitePageColor");
      sKeys.put(213, "readerThemeWhiteSelectedButtonBorderColor");
      sKeys.put(214, "readerThemeWhiteTextColor");
      sKeys.put(215, "readerThemeWhiteTocEntryTitleColor");
      sKeys.put(216, "removeCircleTintColor");
      sKeys.put(217, "reviewButtonTitle");
      sKeys.put(218, "searchFieldBackground");
      sKeys.put(219, "searchFieldContainerBackgroundColor");
      sKeys.put(220, "searchViewFont");
      sKeys.put(221, "secondaryButtonFillSelectedColor");
      sKeys.put(222, "secondaryButtonFillUnselectedColor");
      sKeys.put(223, "secondaryButtonStrokeSelectedColor");
      sKeys.put(224, "secondaryButtonStrokeUnselectedColor");
      sKeys.put(225, "secondaryButtonTextColor");
      sKeys.put(226, "secondaryButtonTintSelectedColor");
      sKeys.put(227, "secondaryButtonTintUnselectedColor");
      sKeys.put(228, "segmentedControlCheckedFont");
      sKeys.put(229, "segmentedControlFont");
      sKeys.put(230, "segmentedControlTintColor");
      sKeys.put(231, "segmentedControlUncheckedFont");
      sKeys.put(232, "smallIconTint");
      sKeys.put(233, "tabBar");
      sKeys.put(234, "tabBarBackgroundColor");
      sKeys.put(235, "tabBarTintSelectedColor");
      sKeys.put(236, "tabBarTintUnselectedColor");
      sKeys.put(237, "transparentColor");
      // This is the highest id in the table, so any larger id has no name and convertBrIdToString
      // returns null for it.
      sKeys.put(238, "unselectedColor");
    }

    /**
     * A private constructor keeps this holder from being instantiated; only its static table is
     * used.
     */
    private InnerBrLookup() {}
  }

  /**
   * Static map from layout tag string to layout id, read by getLayoutId. It is created empty and
   * nothing in this class adds entries, so as written every lookup misses and getLayoutId returns
   * 0. Its field is package-visible and mutable, so code elsewhere in the package can change those
   * results.
   */
  public static class InnerLayoutIdLookup {
    /**
     * The capacity of 0 only delays allocation of the table until the first put.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(0);

    /**
     * A private constructor makes this holder static-only, like InnerBrLookup.
     */
    private InnerLayoutIdLookup() {}
  }
}
