/*
 * Maps layout resource ids to binding classes, so that inflating one of 31 layouts yields a
 * binding object of its own type. The first getDataBinder turns a resource id into a small
 * constant through INTERNAL_LAYOUT_ID_LOOKUP, checks the root view's tag against the expected
 * string and constructs the matching binding. getLayoutId runs the other way, from tag string back
 * to resource id, through InnerLayoutIdLookup. convertBrIdToString names binding variables by
 * their numeric ids. The two holder classes and the static table are filled once during class
 * initialization and are only read afterwards.
 */
package com.dorvano.client;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.dorvano.client.databinding.ActionBarBindingImpl;
import com.dorvano.client.databinding.AgreementFragmentBindingImpl;
import com.dorvano.client.databinding.AgreementHeaderBindingImpl;
import com.dorvano.client.databinding.AgreementRowBindingImpl;
import com.dorvano.client.databinding.AssistanceActivityBindingImpl;
import com.dorvano.client.databinding.AssistanceBandwidthBarBindingImpl;
import com.dorvano.client.databinding.AssistanceHudFragmentBindingImpl;
import com.dorvano.client.databinding.CustomerCompanySelectionFragmentBindingImpl;
import com.dorvano.client.databinding.DrawerActivityBindingImpl;
import com.dorvano.client.databinding.ExpertCustomerInvitationFragmentBindingImpl;
import com.dorvano.client.databinding.ExpertHomeFragmentBindingImpl;
import com.dorvano.client.databinding.ExpertHomeHistoryFragmentBindingImpl;
import com.dorvano.client.databinding.ExpertHomeHistoryRowBindingImpl;
import com.dorvano.client.databinding.ExpertHomeKeyboardFragmentBindingImpl;
import com.dorvano.client.databinding.ExpertNumpadBindingImpl;
import com.dorvano.client.databinding.ExpertNumpadHeaderBindingImpl;
import com.dorvano.client.databinding.ExpertSignInFragmentBindingImpl;
import com.dorvano.client.databinding.ExpertSignInPasswordRecoveryFragmentBindingImpl;
import com.dorvano.client.databinding.FragmentHomeCustomerSessionCodeBindingImpl;
import com.dorvano.client.databinding.FragmentHomeCustomerSessionCodeKeyboardBindingImpl;
import com.dorvano.client.databinding.FragmentHomeCustomerSessionCodeWebBindingImpl;
import com.dorvano.client.databinding.FragmentSettingsBindingImpl;
import com.dorvano.client.databinding.FragmentUserBindingImpl;
import com.dorvano.client.databinding.HeaderCustomerSessionCodeStartNewAssistanceBindingImpl;
import com.dorvano.client.databinding.ImageEditorActivityBindingImpl;
import com.dorvano.client.databinding.RowChatContainerIncomingBindingImpl;
import com.dorvano.client.databinding.RowChatContainerOutgoingBindingImpl;
import com.dorvano.client.databinding.RowChatContentMetadataBindingImpl;
import com.dorvano.client.databinding.RowChatContentWorkflowBindingImpl;
import com.dorvano.client.databinding.ToolbarPreviewContainerBindingImpl;
import com.dorvano.client.databinding.ZoomableLayoutBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Each override answers one kind of lookup and returns null or 0 when it has no answer, rather
 * than throwing. It throws only when a layout it knows arrives with a missing or mismatched tag.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Numbering starts at 1 because SparseIntArray.get returns 0 for a missing key, so 0 must stay
   * free to mean "not a layout of this mapper".
   */
  private static final int LAYOUT_ACTIONBAR = 1;

  private static final int LAYOUT_AGREEMENTFRAGMENT = 2;

  private static final int LAYOUT_AGREEMENTHEADER = 3;

  private static final int LAYOUT_AGREEMENTROW = 4;

  private static final int LAYOUT_ASSISTANCEACTIVITY = 5;

  private static final int LAYOUT_ASSISTANCEBANDWIDTHBAR = 6;

  private static final int LAYOUT_ASSISTANCEHUDFRAGMENT = 7;

  private static final int LAYOUT_CUSTOMERCOMPANYSELECTIONFRAGMENT = 8;

  private static final int LAYOUT_DRAWERACTIVITY = 9;

  private static final int LAYOUT_EXPERTCUSTOMERINVITATIONFRAGMENT = 10;

  private static final int LAYOUT_EXPERTHOMEFRAGMENT = 11;

  private static final int LAYOUT_EXPERTHOMEHISTORYFRAGMENT = 12;

  private static final int LAYOUT_EXPERTHOMEHISTORYROW = 13;

  private static final int LAYOUT_EXPERTHOMEKEYBOARDFRAGMENT = 14;

  private static final int LAYOUT_EXPERTNUMPAD = 15;

  private static final int LAYOUT_EXPERTNUMPADHEADER = 16;

  private static final int LAYOUT_EXPERTSIGNINFRAGMENT = 17;

  private static final int LAYOUT_EXPERTSIGNINPASSWORDRECOVERYFRAGMENT = 18;

  private static final int LAYOUT_FRAGMENTHOMECUSTOMERSESSIONCODE = 19;

  private static final int LAYOUT_FRAGMENTHOMECUSTOMERSESSIONCODEKEYBOARD = 20;

  private static final int LAYOUT_FRAGMENTHOMECUSTOMERSESSIONCODEWEB = 21;

  private static final int LAYOUT_FRAGMENTSETTINGS = 22;

  private static final int LAYOUT_FRAGMENTUSER = 23;

  private static final int LAYOUT_HEADERCUSTOMERSESSIONCODESTARTNEWASSISTANCE = 24;

  private static final int LAYOUT_IMAGEEDITORACTIVITY = 25;

  private static final int LAYOUT_ROWCHATCONTAINERINCOMING = 26;

  private static final int LAYOUT_ROWCHATCONTAINEROUTGOING = 27;

  private static final int LAYOUT_ROWCHATCONTENTMETADATA = 28;

  private static final int LAYOUT_ROWCHATCONTENTWORKFLOW = 29;

  private static final int LAYOUT_TOOLBARPREVIEWCONTAINER = 30;

  /**
   * 31 is the highest constant and also the number of layouts. The same 31 is the initial capacity
   * of both lookup tables and the count of switch cases and tag entries.
   */
  private static final int LAYOUT_ZOOMABLELAYOUT = 31;

  /**
   * Keyed by R.layout values, which are large resource ids rather than small indexes, so a sparse
   * map is used instead of a plain array. The values are the LAYOUT_ constants the switch below
   * branches on.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(31);

  static {
    // Runs once when the class is initialized, before any lookup can read the table. Every key is
    // a distinct layout; a repeated key would silently replace the earlier mapping.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.action_bar, LAYOUT_ACTIONBAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.agreement_fragment, LAYOUT_AGREEMENTFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.agreement_header, LAYOUT_AGREEMENTHEADER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.agreement_row, LAYOUT_AGREEMENTROW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.assistance_activity, LAYOUT_ASSISTANCEACTIVITY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.assistance_bandwidth_bar, LAYOUT_ASSISTANCEBANDWIDTHBAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.assistance_hud_fragment, LAYOUT_ASSISTANCEHUDFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.customer_company_selection_fragment, LAYOUT_CUSTOMERCOMPANYSELECTIONFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.drawer_activity, LAYOUT_DRAWERACTIVITY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.expert_customer_invitation_fragment, LAYOUT_EXPERTCUSTOMERINVITATIONFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.expert_home_fragment, LAYOUT_EXPERTHOMEFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.expert_home_history_fragment, LAYOUT_EXPERTHOMEHISTORYFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.expert_home_history_row, LAYOUT_EXPERTHOMEHISTORYROW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.expert_home_keyboard_fragment, LAYOUT_EXPERTHOMEKEYBOARDFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.expert_numpad, LAYOUT_EXPERTNUMPAD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.expert_numpad_header, LAYOUT_EXPERTNUMPADHEADER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.expert_sign_in_fragment, LAYOUT_EXPERTSIGNINFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.expert_sign_in_password_recovery_fragment, LAYOUT_EXPERTSIGNINPASSWORDRECOVERYFRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_home_customer_session_code, LAYOUT_FRAGMENTHOMECUSTOMERSESSIONCODE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_home_customer_session_code_keyboard, LAYOUT_FRAGMENTHOMECUSTOMERSESSIONCODEKEYBOARD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_home_customer_session_code_web, LAYOUT_FRAGMENTHOMECUSTOMERSESSIONCODEWEB);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_settings, LAYOUT_FRAGMENTSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_user, LAYOUT_FRAGMENTUSER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.header_customer_session_code_start_new_assistance, LAYOUT_HEADERCUSTOMERSESSIONCODESTARTNEWASSISTANCE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.image_editor_activity, LAYOUT_IMAGEEDITORACTIVITY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.row_chat_container_incoming, LAYOUT_ROWCHATCONTAINERINCOMING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.row_chat_container_outgoing, LAYOUT_ROWCHATCONTAINEROUTGOING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.row_chat_content_metadata, LAYOUT_ROWCHATCONTENTMETADATA);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.row_chat_content_workflow, LAYOUT_ROWCHATCONTENTWORKFLOW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.toolbar_preview_container, LAYOUT_TOOLBARPREVIEWCONTAINER);
    // A new layout needs an entry here, a new constant, a switch case and a tag entry in
    // InnerLayoutIdLookup; missing any one makes lookups for it return null, 0 or throw.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.zoomable_layout, LAYOUT_ZOOMABLELAYOUT);
  }

  /**
   * Resolves a binding for a layout whose root is a single view. Flow: resource id, then the local
   * constant, then a tag check, then the constructor of the matching binding class.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Example: R.layout.action_bar gives 1, while a resource id this mapper does not hold gives
    // the default 0.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Unknown layouts skip straight to the final null without reading the view's tag, so only
    // known layouts are held to the tag rules below.
    if(localizedLayoutId > 0) {
      // The tag is the only evidence of which layout the view was inflated from, so it must be
      // present before any case can compare against it.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case accepts exactly one tag string, ending in "_0", and throws otherwise. A known
      // layout with the wrong tag never falls through to the null return.
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIONBAR: {
          // The literal is the receiver of equals, so a tag that is not a String, or a different
          // string, simply compares false and leads to the exception rather than a
          // ClassCastException.
          if ("layout/action_bar_0".equals(tag)) {
            // The binding is built from the component and the root view. A fresh object is
            // returned on every call, with no caching in this mapper.
            return new ActionBarBindingImpl(component, view);
          }
          // The message carries the received tag, so a view inflated from another layout can be
          // traced by what it actually holds.
          throw new IllegalArgumentException("The tag for action_bar is invalid. Received: " + tag);
        }
        case  LAYOUT_AGREEMENTFRAGMENT: {
          if ("layout/agreement_fragment_0".equals(tag)) {
            return new AgreementFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for agreement_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_AGREEMENTHEADER: {
          if ("layout/agreement_header_0".equals(tag)) {
            return new AgreementHeaderBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for agreement_header is invalid. Received: " + tag);
        }
        case  LAYOUT_AGREEMENTROW: {
          if ("layout/agreement_row_0".equals(tag)) {
            return new AgreementRowBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for agreement_row is invalid. Received: " + tag);
        }
        case  LAYOUT_ASSISTANCEACTIVITY: {
          if ("layout/assistance_activity_0".equals(tag)) {
            return new AssistanceActivityBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for assistance_activity is invalid. Received: " + tag);
        }
        case  LAYOUT_ASSISTANCEBANDWIDTHBAR: {
          if ("layout/assistance_bandwidth_bar_0".equals(tag)) {
            return new AssistanceBandwidthBarBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for assistance_bandwidth_bar is invalid. Received: " + tag);
        }
        case  LAYOUT_ASSISTANCEHUDFRAGMENT: {
          if ("layout/assistance_hud_fragment_0".equals(tag)) {
            return new AssistanceHudFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for assistance_hud_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_CUSTOMERCOMPANYSELECTIONFRAGMENT: {
          if ("layout/customer_company_selection_fragment_0".equals(tag)) {
            return new CustomerCompanySelectionFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for customer_company_selection_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_DRAWERACTIVITY: {
          if ("layout/drawer_activity_0".equals(tag)) {
            return new DrawerActivityBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for drawer_activity is invalid. Received: " + tag);
        }
        case  LAYOUT_EXPERTCUSTOMERINVITATIONFRAGMENT: {
          if ("layout/expert_customer_invitation_fragment_0".equals(tag)) {
            return new ExpertCustomerInvitationFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for expert_customer_invitation_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_EXPERTHOMEFRAGMENT: {
          if ("layout/expert_home_fragment_0".equals(tag)) {
            return new ExpertHomeFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for expert_home_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_EXPERTHOMEHISTORYFRAGMENT: {
          if ("layout/expert_home_history_fragment_0".equals(tag)) {
            return new ExpertHomeHistoryFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for expert_home_history_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_EXPERTHOMEHISTORYROW: {
          if ("layout/expert_home_history_row_0".equals(tag)) {
            return new ExpertHomeHistoryRowBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for expert_home_history_row is invalid. Received: " + tag);
        }
        case  LAYOUT_EXPERTHOMEKEYBOARDFRAGMENT: {
          if ("layout/expert_home_keyboard_fragment_0".equals(tag)) {
            return new ExpertHomeKeyboardFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for expert_home_keyboard_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_EXPERTNUMPAD: {
          if ("layout/expert_numpad_0".equals(tag)) {
            return new ExpertNumpadBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for expert_numpad is invalid. Received: " + tag);
        }
        case  LAYOUT_EXPERTNUMPADHEADER: {
          if ("layout/expert_numpad_header_0".equals(tag)) {
            return new ExpertNumpadHeaderBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for expert_numpad_header is invalid. Received: " + tag);
        }
        case  LAYOUT_EXPERTSIGNINFRAGMENT: {
          if ("layout/expert_sign_in_fragment_0".equals(tag)) {
            return new ExpertSignInFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for expert_sign_in_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_EXPERTSIGNINPASSWORDRECOVERYFRAGMENT: {
          if ("layout/expert_sign_in_password_recovery_fragment_0".equals(tag)) {
            return new ExpertSignInPasswordRecoveryFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for expert_sign_in_password_recovery_fragment is invalid. Received: " + tag);
        }
        // Three layouts share this name as a prefix. Because the whole string is compared, a tag
        // ending in "_keyboard_0" or "_web_0" reaching this case throws instead of being accepted.
        case  LAYOUT_FRAGMENTHOMECUSTOMERSESSIONCODE: {
          if ("layout/fragment_home_customer_session_code_0".equals(tag)) {
            return new FragmentHomeCustomerSessionCodeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_home_customer_session_code is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTHOMECUSTOMERSESSIONCODEKEYBOARD: {
          if ("layout/fragment_home_customer_session_code_keyboard_0".equals(tag)) {
            return new FragmentHomeCustomerSessionCodeKeyboardBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_home_customer_session_code_keyboard is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTHOMECUSTOMERSESSIONCODEWEB: {
          if ("layout/fragment_home_customer_session_code_web_0".equals(tag)) {
            return new FragmentHomeCustomerSessionCodeWebBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_home_customer_session_code_web is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSETTINGS: {
          if ("layout/fragment_settings_0".equals(tag)) {
            return new FragmentSettingsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_settings is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTUSER: {
          if ("layout/fragment_user_0".equals(tag)) {
            return new FragmentUserBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_user is invalid. Received: " + tag);
        }
        case  LAYOUT_HEADERCUSTOMERSESSIONCODESTARTNEWASSISTANCE: {
          if ("layout/header_customer_session_code_start_new_assistance_0".equals(tag)) {
            return new HeaderCustomerSessionCodeStartNewAssistanceBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for header_customer_session_code_start_new_assistance is invalid. Received: " + tag);
        }
        case  LAYOUT_IMAGEEDITORACTIVITY: {
          if ("layout/image_editor_activity_0".equals(tag)) {
            return new ImageEditorActivityBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for image_editor_activity is invalid. Received: " + tag);
        }
        // Incoming and outgoing chat rows are separate layouts with separate constants (26 and
        // 27), so each tag must reach its own case.
        case  LAYOUT_ROWCHATCONTAINERINCOMING: {
          if ("layout/row_chat_container_incoming_0".equals(tag)) {
            return new RowChatContainerIncomingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for row_chat_container_incoming is invalid. Received: " + tag);
        }
        case  LAYOUT_ROWCHATCONTAINEROUTGOING: {
          if ("layout/row_chat_container_outgoing_0".equals(tag)) {
            return new RowChatContainerOutgoingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for row_chat_container_outgoing is invalid. Received: " + tag);
        }
        case  LAYOUT_ROWCHATCONTENTMETADATA: {
          if ("layout/row_chat_content_metadata_0".equals(tag)) {
            return new RowChatContentMetadataBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for row_chat_content_metadata is invalid. Received: " + tag);
        }
        case  LAYOUT_ROWCHATCONTENTWORKFLOW: {
          if ("layout/row_chat_content_workflow_0".equals(tag)) {
            return new RowChatContentWorkflowBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for row_chat_content_workflow is invalid. Received: " + tag);
        }
        case  LAYOUT_TOOLBARPREVIEWCONTAINER: {
          if ("layout/toolbar_preview_container_0".equals(tag)) {
            return new ToolbarPreviewContainerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for toolbar_preview_container is invalid. Received: " + tag);
        }
        // The last case, constant 31. A constant with no case here would pass the positive check
        // and end in the null return below without throwing.
        case  LAYOUT_ZOOMABLELAYOUT: {
          if ("layout/zoomable_layout_0".equals(tag)) {
            return new ZoomableLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for zoomable_layout is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layout ids the table does not contain, since every listed case either
    // returns a binding or throws.
    return null;
  }

  /**
   * Overload for layouts whose root consists of several views; the caller passes them as an array.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Null or empty input returns null before the table is consulted, so views[0] below is always
    // present.
    if(views == null || views.length == 0) {
      return null;
    }
    // Same id translation as the single-view overload, with 0 meaning an unknown layout.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is inspected; a null tag there throws even though a known layout
      // leads to no further check afterwards.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  /**
   * Reverse lookup from a tag string such as "layout/fragment_user_0" to its R.layout id, with 0
   * standing for "not found".
   */
  @Override
  public int getLayoutId(String tag) {
    // Checked first so a null tag returns 0 instead of reaching the map lookup.
    if (tag == null) {
      return 0;
    }
    // Example: "layout/fragment_user_0" yields R.layout.fragment_user, while
    // "layout/fragment_user_1" or any other string absent from the map yields null here and so 0.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // Unboxing happens only after the null check, so a missing key cannot raise a
    // NullPointerException.
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Looks the id up in InnerBrLookup; ids outside 0 through 6 are absent and give null, since
   * SparseArray.get returns null for a missing key.
   */
  @Override
  public String convertBrIdToString(int localId) {
    return InnerBrLookup.sKeys.get(localId);
  }

  /**
   * Returns one further mapper, from the data binding library's base adapters package, that
   * callers can consult besides this one.
   */
  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Capacity 1 matches the single mapper added below.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Held in a nested class so its table is filled only when convertBrIdToString first touches it,
   * following Java's rule that a class is initialized on first use.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(7);

    static {
      // Id 0 maps to "_all"; ids 1 to 6 follow in alphabetical order of their names.
      sKeys.put(0, "_all");
      sKeys.put(1, "email");
      sKeys.put(2, "listener");
      sKeys.put(3, "stringTypeDescription");
      sKeys.put(4, "stringTypeSessionCode");
      sKeys.put(5, "valueSessionCode");
      sKeys.put(6, "valueViewSessionCode");
    }
  }

  /**
   * Also a lazily initialized holder, read only by getLayoutId; its keys are the same strings the
   * switch in getDataBinder requires.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(31);

    static {
      // Each key must match, character for character, the literal in the corresponding switch
      // case; renaming one without the other makes getLayoutId and getDataBinder disagree about
      // the layout.
      sKeys.put("layout/action_bar_0", R.layout.action_bar);
      sKeys.put("layout/agreement_fragment_0", R.layout.agreement_fragment);
      sKeys.put("layout/agreement_header_0", R.layout.agreement_header);
      sKeys.put("layout/agreement_row_0", R.layout.agreement_row);
      sKeys.put("layout/assistance_activity_0", R.layout.assistance_activity);
      sKeys.put("layout/assistance_bandwidth_bar_0", R.layout.assistance_bandwidth_bar);
      sKeys.put("layout/assistance_hud_fragment_0", R.layout.assistance_hud_fragment);
      sKeys.put("layout/customer_company_selection_fragment_0", R.layout.customer_company_selection_fragment);
      sKeys.put("layout/drawer_activity_0", R.layout.drawer_activity);
      sKeys.put("layout/expert_customer_invitation_fragment_0", R.layout.expert_customer_invitation_fragment);
      sKeys.put("layout/expert_home_fragment_0", R.layout.expert_home_fragment);
      sKeys.put("layout/expert_home_history_fragment_0", R.layout.expert_home_history_fragment);
      sKeys.put("layout/expert_home_history_row_0", R.layout.expert_home_history_row);
      sKeys.put("layout/expert_home_keyboard_fragment_0", R.layout.expert_home_keyboard_fragment);
      sKeys.put("layout/expert_numpad_0", R.layout.expert_numpad);
      sKeys.put("layout/expert_numpad_header_0", R.layout.expert_numpad_header);
      sKeys.put("layout/expert_sign_in_fragment_0", R.layout.expert_sign_in_fragment);
      sKeys.put("layout/expert_sign_in_password_recovery_fragment_0", R.layout.expert_sign_in_password_recovery_fragment);
      sKeys.put("layout/fragment_home_customer_session_code_0", R.layout.fragment_home_customer_session_code);
      sKeys.put("layout/fragment_home_customer_session_code_keyboard_0", R.layout.fragment_home_customer_session_code_keyboard);
      sKeys.put("layout/fragment_home_customer_session_code_web_0", R.layout.fragment_home_customer_session_code_web);
      sKeys.put("layout/fragment_settings_0", R.layout.fragment_settings);
      sKeys.put("layout/fragment_user_0", R.layout.fragment_user);
      sKeys.put("layout/header_customer_session_code_start_new_assistance_0", R.layout.header_customer_session_code_start_new_assistance);
      sKeys.put("layout/image_editor_activity_0", R.layout.image_editor_activity);
      sKeys.put("layout/row_chat_container_incoming_0", R.layout.row_chat_container_incoming);
      sKeys.put("layout/row_chat_container_outgoing_0", R.layout.row_chat_container_outgoing);
      sKeys.put("layout/row_chat_content_metadata_0", R.layout.row_chat_content_metadata);
      sKeys.put("layout/row_chat_content_workflow_0", R.layout.row_chat_content_workflow);
      sKeys.put("layout/toolbar_preview_container_0", R.layout.toolbar_preview_container);
      sKeys.put("layout/zoomable_layout_0", R.layout.zoomable_layout);
    }
  }
}
