/*
 * Loads a user row by username for Spring Security authentication and turns it into a framework
 * UserDetails. Unknown users and users whose status is not 1 are both rejected with
 * UsernameNotFoundException, so neither reaches password checking. The stored password is handed
 * over as is for the framework to compare. Each accepted user gets exactly one authority, built
 * from its role field.
 */
package com.brarolin.module.system.security;

import com.brarolin.module.system.entity.User;
import com.brarolin.module.system.mapper.UserMapper;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * Spring Security 用户详情服务
 * 用于在认证时加载用户信息
 */
@Service
@RequiredArgsConstructor
public class UserDetailsServiceImpl implements UserDetailsService {

    private static final Logger log = LoggerFactory.getLogger(UserDetailsServiceImpl.class);

    private final UserMapper userMapper;

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        log.debug("加载用户信息：{}", username);
        
        User user = userMapper.selectByUsername(username);
        if (user == null) {
            throw new UsernameNotFoundException("用户不存在：" + username);
        }

        // A null status counts as disabled; only the value 1 lets the user through.
        if (user.getStatus() == null || user.getStatus() != 1) {
            throw new UsernameNotFoundException("用户已被禁用：" + username);
        }

        List<GrantedAuthority> authorities = new ArrayList<>();
        // The role is upper-cased and given the ROLE_ prefix that Spring Security role checks
        // expect, so userRole "admin" becomes the authority ROLE_ADMIN.
        String roleCode = user.getUserRole().toUpperCase();
        // 只把 userRole 作为角色使用
        authorities.add(new SimpleGrantedAuthority("ROLE_" + roleCode));

        return org.springframework.security.core.userdetails.User.withUsername(user.getUsername())
                .password(user.getPassword())
                .authorities(authorities)
                .accountExpired(false)
                .accountLocked(false)
                .credentialsExpired(false)
                .disabled(user.getStatus() != 1)
                .build();
    }
}
