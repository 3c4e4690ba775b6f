/*
 * Declares login returning a LoginVO, logout, and reading the current user's information.
 */
package com.brarolin.module.system.service;

import com.brarolin.module.system.dto.LoginDTO;
import com.brarolin.module.system.vo.LoginVO;
import com.brarolin.module.system.vo.UserInfoVO;

public interface AuthService {
    
    LoginVO login(LoginDTO dto);
    
    void logout();
    
    UserInfoVO getCurrentUserInfo();
}
